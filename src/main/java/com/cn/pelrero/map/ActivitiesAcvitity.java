/*
 * Reads all rides once in onCreate and builds one text row for each: the start time, then the
 * distance with the current unit label. rides keeps the same order as the rows, so a tapped
 * position picks its ride. That ride's six fields go to ActivitiesToHistory as string extras under
 * their own field names.
 */
package com.cn.pelrero.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.pelrero.MyApplication;
import com.cn.pelrero.R;
import com.cn.pelrero.database.GPSInfo;
import com.cn.pelrero.database.GPSInfoService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The stored rides, newest first; one tapped opens in ActivitiesToHistory. */
public class ActivitiesAcvitity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Loaded once, so a ride stored while this screen is open shows only after the screen is
     * created again.
     */
    private List<GPSInfo> rides;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities);
        ((TextView) findViewById(R.id.normal_top_bar_title)).setText(R.string.rides);
        findViewById(R.id.normal_top_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rides = new GPSInfoService(this).findAll();
        // Only the label follows the setting; the stored distance number is shown unchanged.
        String unit = MyApplication.preferences.getString("unit_state", "Mile");
        // A fixed locale keeps digits and separators the same whatever the device language; the
        // time zone is the device default.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (GPSInfo ride : rides) {
            // timeInterval holds Unix seconds and Date takes milliseconds, hence the factor of
            // 1000: "1500000000" becomes 1500000000000 ms. A distance of "3.456" shows as "3.46".
            // parseLong and parseDouble throw on a field that is not a number.
            adapter.add(format.format(new Date(Long.parseLong(ride.timeInterval) * 1000)) + "   "
                    + String.format(Locale.CHINA, "%.2f", Double.parseDouble(ride.distance)) + " " + unit);
        }
        ListView listView = (ListView) findViewById(R.id.activities_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same index as the tapped row, because rows were added in the order of rides.
        GPSInfo ride = rides.get(position);
        Intent intent = new Intent(this, ActivitiesToHistory.class);
        intent.putExtra("location", ride.location);
        intent.putExtra("distance", ride.distance);
        intent.putExtra("topSpeed", ride.topSpeed);
        intent.putExtra("timeInterval", ride.timeInterval);
        intent.putExtra("time", ride.time);
        intent.putExtra("avgSpeed", ride.avgSpeed);
        startActivity(intent);
    }
}
