/*
 * Shows the stored unit as the checked radio button and writes each change back at once. Screens
 * that read unit_state when they are created pick up the new value the next time they open. The
 * self-check row only starts another activity.
 */
package com.cn.pelrero.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cn.pelrero.MyApplication;
import com.cn.pelrero.R;

/**
 * Settings: the unit that the dashboard and the ride screen read under "unit_state" ("KM" or
 * "Mile", "Mile" when unset), and the entry to the self-check.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    /**
     * The same SharedPreferences object that MyApplication opened for every screen.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ((TextView) findViewById(R.id.normal_top_bar_title)).setText(R.string.setting);
        findViewById(R.id.normal_top_bar_back).setOnClickListener(this);
        findViewById(R.id.setting_check).setOnClickListener(this);
        preferences = MyApplication.preferences;
        // Any stored value other than "KM", including no value at all, checks Mile. The listener
        // is attached only after this check, so showing the stored unit writes nothing.
        boolean km = preferences.getString("unit_state", "Mile").equals("KM");
        ((RadioButton) findViewById(km ? R.id.setting_km : R.id.setting_mile)).setChecked(true);
        ((RadioGroup) findViewById(R.id.setting_unit)).setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // commit writes synchronously, so the value is stored before the handler returns; any
        // checked id other than setting_km stores Mile.
        preferences.edit().putString("unit_state", checkedId == R.id.setting_km ? "KM" : "Mile").commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.normal_top_bar_back:
                finish();
                break;
            case R.id.setting_check:
                startActivity(new Intent(this, CheckInfoActivity.class));
                break;
        }
    }
}
