/*
 * Sends one fixed command for each tap through the service instance. Each command is a ten-digit
 * hex text that becomes five bytes, such as "AA6F0109BB". There is no repeat while a button is
 * held, so each further tap sends the command once more. Nothing is read back from the vehicle,
 * and the screen keeps no state.
 */
package com.cn.pelrero.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.cn.pelrero.Bluetooth.LFBluetootService;
import com.cn.pelrero.R;

/** The skate's remote: each button writes its command to the vehicle. */
public class RemoteActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        ((TextView) findViewById(R.id.normal_top_bar_title)).setText(R.string.remote);
        findViewById(R.id.normal_top_bar_back).setOnClickListener(this);
        findViewById(R.id.remote_speed_up).setOnClickListener(this);
        findViewById(R.id.remote_slow_down).setOnClickListener(this);
        findViewById(R.id.remote_brake).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.normal_top_bar_back:
                finish();
                break;
            case R.id.remote_speed_up:
                // Written only while the service holds a discovered characteristic; otherwise the
                // tap has no effect on the vehicle and no message shows.
                LFBluetootService.getInstent().sendHexString("AA6F0109BB");
                break;
            case R.id.remote_slow_down:
                LFBluetootService.getInstent().sendHexString("AA6F0208BB");
                break;
            case R.id.remote_brake:
                LFBluetootService.getInstent().sendHexString("AA6F0307BB");
                break;
        }
    }
}
