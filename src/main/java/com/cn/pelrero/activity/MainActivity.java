package com.cn.pelrero.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;

import com.cn.pelrero.MyApplication;
import com.cn.pelrero.R;

/**
 * The bottom bar over three tabs: vehicle, sport and more. Tabs are added once and then shown or
 * hidden, so a ride and the tabs' Bluetooth receivers go on while another tab shows. The extra
 * "personal_mode" picks the first tab: 1 sport, 2 more, anything else vehicle.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private RadioButton[] tabButtons;
    private final Fragment[] tabs = {new FragmentVehicle(), new FragmentSport(), new FragmentMore()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyApplication.addActivity(this);
        tabButtons = new RadioButton[]{(RadioButton) findViewById(R.id.main_bottom_vehicle),
                (RadioButton) findViewById(R.id.main_bottom_sport),
                (RadioButton) findViewById(R.id.main_bottom_more)};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            tabButtons[i].setOnClickListener(this);
            transaction.add(R.id.main_content, tabs[i]);
        }
        transaction.commitNow();
        int mode = getIntent().getIntExtra("personal_mode", 0);
        showTab(mode == 1 || mode == 2 ? mode : 0);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabButtons.length; i++) {
            if (tabButtons[i] == v) {
                showTab(i);
            }
        }
    }

    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            if (i == index) {
                transaction.show(tabs[i]);
            } else {
                transaction.hide(tabs[i]);
            }
        }
        transaction.commit();
        tabButtons[index].setChecked(true);
    }
}
