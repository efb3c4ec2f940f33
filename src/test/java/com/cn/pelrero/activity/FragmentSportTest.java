/*
 * Runs the sport tab's ride recorder end to end: location fixes from a shadowed LocationManager
 * and odometer and speed frames from the Host's link feed the clock, track, distance and speed
 * texts, and Finish stores the ride and opens its history. openSportTab must run first and then
 * startRide, since the start button only begins a ride once fine location is granted. Further
 * tests cover the stored-ride list, uploads to a local server process shared by the class, the
 * map's my-location button and the text-length filter.
 */
package com.cn.pelrero.activity;

import static org.junit.Assert.assertEquals;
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.pelrero.Host;
import com.cn.pelrero.R;
import com.cn.pelrero.database.GPSInfo;
import com.cn.pelrero.database.GPSInfoService;
import com.cn.pelrero.map.ActivitiesAcvitity;
import com.cn.pelrero.map.ActivitiesToHistory;
import com.cn.pelrero.utils.Constants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FragmentSportTest {
    private final Host host = new Host();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Filled by getMapAsync in openSportTab; the polyline and camera assertions read it.
     */
    private GoogleMap map;

    /** The sport tab from the app's start, the phone's GPS and network providers on. */
    private void openSportTab() throws Exception {
        // Both providers are switched on before the dashboard is built, so they are already
        // enabled whenever the fragment checks them.
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller = host.linkedMain(R.id.main_bottom_sport);
        main = controller.get();
        host.send("imoogoo-doc01");
        // Index 1 relies on the order in which the dashboard adds its fragments; the map fragment
        // is then found in the sport fragment's child manager.
        FragmentSport sport = (FragmentSport) main.getSupportFragmentManager().getFragments().get(1);
        ((SupportMapFragment) sport.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
    }

    /** Start: the first press asks for fine location; the phone's dialog grants it; the second starts the ride. */
    private void startRide() {
        main.findViewById(R.id.sport_button_start).performClick();
        // The first press only requests the permission and leaves the start button showing, so no
        // ride has begun yet.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sport_button_start).getVisibility());
        // Other activities may have been started for a result before the permission dialog, so the
        // loop skips ahead to the intent whose action is the permission request.
        Intent dialog = shadowOf(main).getNextStartedActivityForResult().intent;
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            dialog = shadowOf(main).getNextStartedActivityForResult().intent;
        }
        // The grant is recorded on the application first so a check made while handling the result
        // finds the permission held; the result then carries the matching granted code.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, new Intent(dialog).putExtra(
                PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(map.isMyLocationEnabled());
        main.findViewById(R.id.sport_button_start).performClick();
    }

    private void fix(double latitude, double longitude) {
        fix(latitude, longitude, 0);
    }

    private void fix(double latitude, double longitude, float metresPerSecond) {
        // Puts a second between fixes, so each location carries a later time and elapsed-realtime
        // stamp than the one before.
        SystemClock.sleep(1000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(metresPerSecond);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the registered listeners, and the idle runs whatever
        // they post to the main looper before the test reads the screen.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times with 10 ms of real sleep, about three seconds, running posted work
        // each turn so timer-driven text such as the clock can change; the assert after the loop
        // fails the test if the condition never held.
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
        // Neither refused fix adds a point, so the drawn track holds only what the kept fixes gave
        // it.
        assertEquals(2, map.getPolylines().size());
        assertEquals(2, map.getPolylines().get(1).getPoints().size());

        // Byte 3 is the speed in tenths: 100 is 10.0 km/h, 6.21 mph, shown as 6.2.
        host.send(0xAA, 0xF1, 50, 100, 0, 0xBB);
        assertEquals("Speed: 6.2 MPH", text(R.id.sport_text_speed));
        host.send(0xAA, 0xF2, 0x03, 0xF2, 0, 0xBB); // 101.0
        // 101.0 less the 100.0 read before the start is 1.0 km, 0.62 mile.
        assertEquals("0.62 Mile", text(R.id.sport_text_distance));
        assertTrue(text(R.id.sport_text_avg_speed), text(R.id.sport_text_avg_speed).matches("Avg speed: [0-9.]+ MPH"));

        main.findViewById(R.id.sport_button_pause).performClick();
        assertEquals("Resume", text(R.id.sport_button_pause));
        // While paused the clock text must stay put and odometer growth must not count, checked
        // after more than a second of real time.
        String paused = text(R.id.sport_text_time);
        host.send(0xAA, 0xF2, 0x04, 0x06, 0, 0xBB); // 103.0 while paused
        assertEquals("0.62 Mile", text(R.id.sport_text_distance));
        Thread.sleep(1200);
        Host.idle();
        assertEquals(paused, text(R.id.sport_text_time));
        main.findViewById(R.id.sport_button_pause).performClick();
        waitFor(() -> !text(R.id.sport_text_time).equals(paused));
        host.send(0xAA, 0xF2, 0x04, 0x0B, 0, 0xBB); // 103.5: 3.5 km less the 2.0 paused
        // 1.5 km is 0.932 mile, shown to two places; the stored distance below keeps the longer
        // figure.
        assertEquals("0.93 Mile", text(R.id.sport_text_distance));

        main.findViewById(R.id.sport_button_finish).performClick();
        // peek reads the intent without removing it from the queue of started activities.
        Intent history = shadowOf(main).peekNextStartedActivity();
        assertEquals("0.93", history.getStringExtra("distance"));
        // The last kept fix, 31.00008, must be in the track handed to the history screen.
        assertTrue(history.getStringExtra("location").contains("31.00008"));
        assertTrue(new GPSInfoService(main).findAll().get(0).distance.startsWith("0.932"));
        ActivitiesToHistory shown = Host.follow(main);
        assertTrue(((TextView) shown.findViewById(R.id.history_text)).getText().toString().startsWith("Distance: 0.93 Mile"));

        // A second ride shows and hands on only its own distance, top speed and track.
        fix(31.00112, 121.0);      // after Finish: not recorded
        host.send(0xAA, 0xF2, 0x04, 0xB0, 0, 0xBB); // 120.0 before the start
        main.findViewById(R.id.sport_button_start).performClick();
        fix(31.00116, 121.0);      // kept
        // The new ride starts a fresh track: its first polyline holds only the one fix kept since
        // Start.
        assertEquals(1, map.getPolylines().get(0).getPoints().size());
        // A speed byte of 60 is 6.0 km/h, 3.728 mph, the top speed checked below.
        host.send(0xAA, 0xF1, 0, 60, 0, 0xBB);
        host.send(0xAA, 0xF2, 0x04, 0xBA, 0, 0xBB); // 121.0
        assertEquals("0.62 Mile", text(R.id.sport_text_distance));
        main.findViewById(R.id.sport_button_finish).performClick();
        history = shadowOf(main).peekNextStartedActivity();
        assertEquals("0.62", history.getStringExtra("distance"));
        assertTrue(history.getStringExtra("topSpeed"), history.getStringExtra("topSpeed").startsWith("3.72"));
        assertTrue(history.getStringExtra("location").contains("31.00116"));
        // The first ride's points must not leak into the second ride's handed-on track.
        assertTrue(!history.getStringExtra("location").contains("31.00008"));
    }

    @Test
    public void rideFinishedWhilePausedLeavesTheNextRideRunningWithItsTopSpeedInTheShownUnit() throws Exception {
        openSportTab();
        startRide();
        main.findViewById(R.id.sport_button_pause).performClick();
        // Finishing while paused ends the ride; the next Start must show Pause, so the new ride
        // runs instead of keeping the paused state.
        main.findViewById(R.id.sport_button_finish).performClick();
        host.send(0xAA, 0xF2, 0x03, 0xE8, 0, 0xBB); // 100.0 before the next start
        main.findViewById(R.id.sport_button_start).performClick();
        assertEquals("Pause", text(R.id.sport_button_pause));
        fix(31.0, 121.0);
        fix(31.00004, 121.0, 5);   // kept: 5 m/s is 18 km/h, 11.18 mph
        host.send(0xAA, 0xF2, 0x03, 0xF2, 0, 0xBB); // 101.0
        assertEquals("0.62 Mile", text(R.id.sport_text_distance));
        main.findViewById(R.id.sport_button_finish).performClick();
        String topSpeed = shadowOf(main).peekNextStartedActivity().getStringExtra("topSpeed");
        assertTrue(topSpeed, topSpeed.startsWith("11.18"));
    }

    @Test
    public void leavingTheScreenMidRideStopsTheClockAndTheLocationUpdates() throws Exception {
        openSportTab();
        startRide();
        TextView clock = main.findViewById(R.id.sport_text_time);
        waitFor(() -> clock.getText().toString().equals("00:00:00"));
        // Takes the dashboard through pause, stop and destroy mid-ride; afterwards the clock text
        // must not change over a second of real time and neither provider may keep a location
        // request.
        controller.pause().stop().destroy();
        Host.idle();
        String shown = clock.getText().toString();
        Thread.sleep(1200);
        Host.idle();
        assertEquals(shown, clock.getText().toString());
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void finishWithoutAPointShowsNoLocationAndStoresNothing() throws Exception {
        openSportTab();
        startRide();
        main.findViewById(R.id.sport_button_finish).performClick();
        // With Start pressed but no fix received, Finish shows this toast and writes no row to the
        // ride store.
        assertEquals("no location!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new GPSInfoService(main).findAll().size());
    }

    @Test
    public void rideListShowsStoredRidesNewestFirstAndOpensOne() throws Exception {
        openSportTab();
        GPSInfoService store = new GPSInfoService(main);
        // The second row carries the larger stamp and must head the list; its duration of 90 s is
        // shown below as 00:01:30.
        store.insert(new GPSInfo("[{\"altitude\":0,\"longitude\":121,\"latitude\":31}]", "1700000000", "1.5", "60", "9.0", "8.0"));
        store.insert(new GPSInfo("[{\"altitude\":0,\"longitude\":121,\"latitude\":31},"
                + "{\"altitude\":0,\"longitude\":121,\"latitude\":31.0001}]", "1700090000", "2.25", "90", "9.0", "9.0"));
        main.findViewById(R.id.sport_top_iv).performClick();
        ActivitiesAcvitity list = Host.follow(main);
        ListView rows = list.findViewById(R.id.activities_list);
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().endsWith("2.25 Mile"));
        rows.performItemClick(null, 0, 0);
        ActivitiesToHistory history = Host.follow(list);
        assertEquals("Distance: 2.25 Mile\nTime: 00:01:30\nTop speed: 9.0 MPH\nAvg speed: 9.0 MPH",
                ((TextView) history.findViewById(R.id.history_text)).getText().toString());
        ((SupportMapFragment) history.getSupportFragmentManager().findFragmentById(R.id.history_map))
                .getMapAsync(m -> assertEquals(2, m.getPolylines().get(0).getPoints().size()));
    }

    private static Process server;
    private static int port;

    /** The upload server's stand-in, started by the README's command. */
    private static synchronized int server() throws Exception {
        // The process is started once and shared by every test in the class, and stopServer ends
        // it after the last one.
        if (server == null) {
            // Binding port 0 lets the system pick a free port; its number is read and the socket
            // closed so the child process can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Removing the old store file means readStore finds only this run's uploads.
            Files.deleteIfExists(STORE);
            // Runs the server's single Java source file with this JVM's own java launcher, passing
            // the port and store path as arguments; its error output is merged into standard
            // output.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/SaveActivityServer.java", "" + port, STORE.toString()).redirectErrorStream(true).start();
            // readLine blocks until the server prints its first line, so no test posts before the
            // process has produced output.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        }
        return port;
    }

    private static final Path STORE = Paths.get("target", "uploaded-rides.txt");

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private void logIn(String email) throws Exception {
        // Marks the user logged in under this name and points the app's server setting at the
        // local server, starting it on first use; commit writes before the dashboard opens.
        host.app.getSharedPreferences("pelrero", 0).edit().putBoolean(Constants.PREFERENCES_ISLOGIN, true)
                .putString("name", email).putString(Constants.PREFERENCES_SERVER, "127.0.0.1:" + server()).commit();
    }

    @Test
    public void finishedRideIsUploadedWithItsDistanceForALoggedInUser() throws Exception {
        logIn("rider@example.com");
        openSportTab();
        host.send(0xAA, 0xF2, 0x03, 0xE8, 0, 0xBB);
        startRide();
        host.send(0xAA, 0xF2, 0x03, 0xF2, 0, 0xBB);
        main.findViewById(R.id.sport_button_finish).performClick();
        // The upload is URL-encoded, so the @ in the name arrives as %40; the ride from 100.0 to
        // 101.0 km is sent as 0.62.
        waitFor(() -> Files.exists(STORE) && readStore().contains("email=rider%40example.com"));
        assertTrue(readStore(), readStore().contains("distance=0.62"));
    }

    private static String readStore() {
        try {
            // A missing or unreadable file reads as empty text, so waitFor keeps polling instead
            // of failing on an exception.
            return new String(Files.readAllBytes(STORE));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void serversErrorAnswerIsShown() throws Exception {
        // An empty name and a ride with no fix get an error answer from the server, which the app
        // must show as a toast.
        logIn("");
        openSportTab();
        startRide();
        main.findViewById(R.id.sport_button_finish).performClick();
        waitFor(() -> "email and location are required".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myLocationButtonMovesTheCameraToTheLastFixAndMusicOpensThePlayer() throws Exception {
        openSportTab();
        startRide();
        fix(31.2, 121.5);
        ((ViewGroup) ((SupportMapFragment) ((FragmentSport) main.getSupportFragmentManager().getFragments().get(1))
                .getChildFragmentManager().findFragmentById(R.id.map)).getView()).getChildAt(0).performClick();
        assertEquals(31.2, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(13, map.getCameraPosition().zoom, 0);
        main.findViewById(R.id.sport_music).performClick();
        assertEquals("android.intent.action.MUSIC_PLAYER", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void lengthFilterRefusesAnInsertionPastTheCountWithWideCharactersCountingTwice() {
        EditText edit = new EditText(host.app);
        // The limit is 6 with wide characters counting two: abc plus two wide characters would be
        // 3 + 4 = 7, refused with the given string shown as a toast, while one wide character
        // makes 5 and is kept.
        FragmentSport.lengthFilter(host.app, edit, 6, R.string.fault);
        edit.setText("abc");
        edit.getText().append("中文");
        assertEquals("abc", edit.getText().toString());
        assertEquals("Fault", ShadowToast.getTextOfLatestToast());
        edit.getText().append("中");
        assertEquals("abc中", edit.getText().toString());
    }
}
