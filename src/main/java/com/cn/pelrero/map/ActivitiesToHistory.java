/*
 * Builds the figures text straight from string extras in onCreate, then asks the map fragment for
 * its map and draws the track when onMapReady runs. Every figure extra must hold a number, since
 * parseDouble and parseInt throw on null or on other text. The track is parsed from the location
 * extra only in onMapReady and is not kept in a field.
 */
package com.cn.pelrero.map;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.cn.pelrero.MyApplication;
import com.cn.pelrero.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One ride from the extras FragmentSport and ActivitiesAcvitity put: its track on the map and its
 * figures, labelled in the unit set.
 */
public class ActivitiesToHistory extends AppCompatActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ((TextView) findViewById(R.id.normal_top_bar_title)).setText(R.string.rides);
        findViewById(R.id.normal_top_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Bundle extras = getIntent().getExtras();
        // Anything other than "Mile" means kilometres, and an unset value reads as Mile with MPH.
        // For example, distance "3.456" shows as "3.46", top speed "25.06" shows as "25.1", and
        // time "3725" becomes "01:02:05" through changeTomin.
        boolean mile = MyApplication.preferences.getString("unit_state", "Mile").equals("Mile");
        String speedUnit = mile ? " MPH" : " KMH";
        ((TextView) findViewById(R.id.history_text)).setText(getString(R.string.distance)
                + String.format(Locale.CHINA, "%.2f", Double.parseDouble(extras.getString("distance")))
                + (mile ? " Mile" : " KM") + "\n"
                + getString(R.string.time) + ChangeToHour.changeTomin(Integer.parseInt(extras.getString("time"))) + "\n"
                + getString(R.string.top_speed) + String.format(Locale.CHINA, "%.1f",
                Double.parseDouble(extras.getString("topSpeed"))) + speedUnit + "\n"
                + getString(R.string.avg_speed) + String.format(Locale.CHINA, "%.1f",
                Double.parseDouble(extras.getString("avgSpeed"))) + speedUnit);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.history_map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        PolylineOptions track = new PolylineOptions();
        try {
            // Points are read in array order; a malformed entry ends the loop, and any points read
            // before it stay in the line.
            JSONArray points = new JSONArray(getIntent().getStringExtra("location"));
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                // The altitude of each point is not used; LatLng takes latitude first.
                track.add(new LatLng(point.getDouble("latitude"), point.getDouble("longitude")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The line is added even with no points, which draws nothing.
        googleMap.addPolyline(track).setColor(Color.RED);
        // The camera moves to the first point at zoom 15 only when one exists; otherwise the map
        // keeps its default view.
        if (!track.getPoints().isEmpty()) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(track.getPoints().get(0), 15));
        }
    }
}
