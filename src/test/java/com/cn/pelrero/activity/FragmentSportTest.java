package com.cn.pelrero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.cn.pelrero.Host;
import com.cn.pelrero.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FragmentSportTest {
    private final Host host = new Host();
    private MainActivity main;
    private GoogleMap map;

    /** The sport tab from the app's start, the phone's GPS and network providers on. */
    private void openSportTab() throws Exception {
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        main = host.linkedMain(R.id.main_bottom_sport).get();
        host.send("imoogoo-doc01");
        FragmentSport sport = (FragmentSport) main.getSupportFragmentManager().getFragments().get(1);
        ((SupportMapFragment) sport.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
    }

    /** Start: the first press asks for fine location; the phone's dialog grants it; the second starts the ride. */
    private void startRide() {
        main.findViewById(R.id.sport_button_start).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sport_button_start).getVisibility());
        Intent dialog = shadowOf(main).getNextStartedActivityForResult().intent;
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            dialog = shadowOf(main).getNextStartedActivityForResult().intent;
        }
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, new Intent(dialog).putExtra(
                PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(map.isMyLocationEnabled());
        main.findViewById(R.id.sport_button_start).performClick();
    }

    private void fix(double latitude, double longitude) {
        SystemClock.sleep(1000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void rideRecordsTrackClockAndVehicleFiguresThenFinishStoresIt() throws Exception {
        openSportTab();
        host.send(0xAA, 0xF2, 0x03, 0xE8, 0, 0xBB); // odometer 100.0 km before the start
        startRide();
        waitFor(() -> text(R.id.sport_text_time).equals("00:00:00"));
        waitFor(() -> text(R.id.sport_text_time).equals("00:00:01"));

        fix(31.0, 121.0);
        fix(31.00004, 121.0);      // 4.4 m: kept
        fix(31.00008, 121.0);      // kept
        fix(31.00108, 121.0);      // 111 m: too far
        fix(31.001085, 121.0);     // 0.6 m: too near
        assertEquals(2, map.getPolylines().size());
        assertEquals(2, map.getPolylines().get(1).getPoints().size());

        host.send(0xAA, 0xF1, 50, 100, 0, 0xBB);
        assertEquals("Speed: 6.2 MPH", text(R.id.sport_text_speed));
        host.send(0xAA, 0xF2, 0x03, 0xF2, 0, 0xBB); // 101.0
        assertEquals("0.62 Mile", text(R.id.sport_text_distance));

        main.findViewById(R.id.sport_button_pause).performClick();
        assertEquals("Resume", text(R.id.sport_button_pause));
        String paused = text(R.id.sport_text_time);
        host.send(0xAA, 0xF2, 0x04, 0x06, 0, 0xBB); // 103.0 while paused
        assertEquals("0.62 Mile", text(R.id.sport_text_distance));
        Thread.sleep(1200);
        Host.idle();
        assertEquals(paused, text(R.id.sport_text_time));
        main.findViewById(R.id.sport_button_pause).performClick();
        waitFor(() -> !text(R.id.sport_text_time).equals(paused));
        host.send(0xAA, 0xF2, 0x04, 0x0B, 0, 0xBB); // 103.5: 3.5 km less the 2.0 paused
        assertEquals("0.93 Mile", text(R.id.sport_text_distance));

        main.findViewById(R.id.sport_button_finish).performClick();
        Intent history = shadowOf(main).peekNextStartedActivity();
        assertEquals("0.93", history.getStringExtra("distance"));
        assertTrue(history.getStringExtra("location").contains("31.00008"));
        com.cn.pelrero.map.ActivitiesToHistory shown = Host.follow(main);
        assertTrue(((TextView) shown.findViewById(R.id.history_text)).getText().toString().startsWith("Distance: 0.93 Mile"));
    }
}
