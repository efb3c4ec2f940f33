/*
 * Pairs each of three mode buttons by index with a command text. A tap marks only that button
 * selected and sends its command through the service instance. The choice is neither read back
 * from the vehicle nor stored, so each new screen starts with no button selected.
 */
package com.cn.pelrero.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.cn.pelrero.Bluetooth.LFBluetootService;
import com.cn.pelrero.R;

/** The vehicle's riding modes: each button writes its command, and the mode sent shows selected. */
public class ModeSelectActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int[] MODE_IDS = {R.id.mode_eco, R.id.mode_normal, R.id.mode_sport};
    /**
     * Same order as MODE_IDS: entry i here is the command for button i. Each ten-digit text
     * becomes five bytes in sendHexString.
     */
    private static final String[] MODE_COMMANDS = {"AA5F0108BB", "AA5F0207BB", "AA5F0306BB"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_select);
        ((TextView) findViewById(R.id.normal_top_bar_title)).setText(R.string.mode_title);
        findViewById(R.id.normal_top_bar_back).setOnClickListener(this);
        for (int id : MODE_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.normal_top_bar_back) {
            finish();
            return;
        }
        for (int i = 0; i < MODE_IDS.length; i++) {
            // Every button is updated, so the previous choice loses its selected state.
            boolean chosen = v.getId() == MODE_IDS[i];
            findViewById(MODE_IDS[i]).setSelected(chosen);
            if (chosen) {
                // Sent even when no link exists; the service then drops it without telling this
                // screen.
                LFBluetootService.getInstent().sendHexString(MODE_COMMANDS[i]);
            }
        }
    }
}
