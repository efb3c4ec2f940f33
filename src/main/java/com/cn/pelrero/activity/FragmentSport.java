/*
 * Runs a ride-tracking screen. Start begins a one-second clock; platform location fixes draw a
 * route on a Google map and collect points; broadcasts carrying six-byte Bluetooth frames supply
 * speed and an odometer value, from which distance, top speed and average speed are shown. Pause
 * stops the clock and freezes route and distance recording. Finish sends the ride's numbers to
 * ActivitiesToHistory, stores them through GPSInfoService, posts them to a server when logged in,
 * and then resets the counters. The parts share state through fields: isStartLocation marks a ride
 * in progress, isResume marks a pause, and num converts kilometres to the chosen unit. Location
 * updates start only once the map is ready and fine-location permission is granted, and the
 * receiver and updates are released in onDestroy.
 */
package com.cn.pelrero.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cn.pelrero.Bluetooth.BytesUtils;
import com.cn.pelrero.Bluetooth.LFBluetootService;
import com.cn.pelrero.MyApplication;
import com.cn.pelrero.R;
import com.cn.pelrero.database.GPSInfo;
import com.cn.pelrero.database.GPSInfoService;
import com.cn.pelrero.map.ActivitiesAcvitity;
import com.cn.pelrero.map.ActivitiesToHistory;
import com.cn.pelrero.map.ChangeToHour;
import com.cn.pelrero.map.VolleySingleton;
import com.cn.pelrero.utils.Constants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google API callbacks are implemented here, but the route's fixes come from LocationManager
 * through mLocationListener; the GoogleApiClient connection only sets myConnected.
 */
public class FragmentSport extends Fragment implements View.OnClickListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener, LocationSource.OnLocationChangedListener, LocationSource {
    private static final String TAG = "SportFragment";
    private View rootview;
    /**
     * Factor from kilometres to the shown unit: 0.6213712 for Mile and 1.0 for KM. Frame speeds,
     * odometer distance and getSpeed-based speeds are all multiplied by it, so 10 km shows as
     * about 6.21 Mile.
     */
    private double num = 1.0;
    private float mSpeed = 0;
    private Double latitude = 0.0, longitude = 0.0, altitude = 0.0;

    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private LocationSource.OnLocationChangedListener mListener;
    private Location mLocation;

    private RelativeLayout mRl_unstart;
    private TextView mText_speed, mText_time, mText_avg_speed, mText_distance;
    private Button mButton_start, mButton_pause, mButton_finish;
    private ImageView mImage_top, mImage_music;

    private GoogleMap mMap;

    private SupportMapFragment mapFragment;
    private GoogleApiClient mGoogleApiClient;
    private LocationManager mLocationManager;
    /**
     * True from a Start tap until Finish. It gates the location step filter, the speed frames and
     * the distance updates, and startRide sets it only after its one-second sleep.
     */
    private boolean isStartLocation = false;

    private double distance;
    private Criteria criteria;
    /**
     * Seconds counted by mHandler, one per Timer tick. The Timer is cancelled while paused, so
     * this counts riding time, and the average speed divides by it.
     */
    private int current_time = 0;
    /**
     * timeInterval is the ride's start in whole seconds since the epoch, set by startRide.
     * turnToTrackHistory copies it to timeInterval_start and copies current_time to time.
     */
    private long time, timeInterval, timeInterval_start, timeInterval_stop;
    /**
     * Highest speed in the shown unit. Both speed frames and location fixes can raise it, and it
     * is reset to 0 after each finished ride.
     */
    private double topSpeed;
    private Timer locationTime;
    private TimerTask locationTask;
    /**
     * True while the ride is paused, when the Pause button reads Resume. Route points are then not
     * recorded, and odometer frames build up v_pause instead of distance.
     */
    private boolean isResume = false;
    private double totalDistance = 0;
    /**
     * Set by Finish so that the next location fix draws a red end marker; it is then cleared.
     */
    private boolean isStop = false;
    private double avg_speed = 0;
    /**
     * Odometer readings from 0xf2 frames, divided by 10. v_start is the last reading before the
     * ride started and v_end the latest one. v_pause_start is where the current pause began,
     * v_pause the distance covered during that pause, and v_pause_sum the total of all finished
     * pauses.
     */
    double v_start = 0f, v_end = 0f, v_pause = 0f, v_pause_sum = 0f, v_pause_start = 0f;
    private PolylineOptions rectOptions;
    private Polyline polyline;
    /**
     * pointList holds the accepted route points drawn as the polyline. mLocationArray holds the
     * same points as altitude/longitude/latitude objects for saving and posting.
     */
    private List<LatLng> pointList;
    private JSONArray mLocationArray;
    private MarkerOptions markerOptions;
    private Marker marker;
    private CameraPosition cameraPosition;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    private boolean isLogin = false;
    private String email = "";
    private String location = "";
    private LatLng startLat;
    private LatLng lalng;
    private String unit_state;

    private LFBluetootService lfBluetootService;

    /**
     * sudu is the frame's low byte alone, licheng is the high and low bytes as one 16-bit value,
     * and num_ten is the speed from sudu in the shown unit.
     */
    private int sudu = 0;
    private int licheng = 0;
    private float num_ten = 0;
    private GPSInfoService gpsinfoService;

    private JSONObject mLocationObject;

    String url;
    Map<String, String> map;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_tracking, container, false);
        return rootview;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first because it loads unit_state and the views that initEvent uses.
        // initMyLocation builds mGoogleApiClient before the connect() call at the end.
        initView();
        initEvent();
        initMyLocation();
        // Distance restarts at zero whenever the view is rebuilt.
        totalDistance = 0;

        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady receives the map later, and location updates are only requested from there.
        mapFragment.getMapAsync(this);

        // The connection result only sets myConnected; no location data is read through this
        // client.
        mGoogleApiClient.connect();
    }

    private void initMyLocation() {
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }


    /**
     * Clicks on all five controls go to onClick. Unit labels and num are set only for Mile and KM,
     * so any other stored value leaves the layout texts and the previous num.
     */
    private void initEvent() {
        mButton_start.setOnClickListener(this);
        mButton_pause.setOnClickListener(this);
        mButton_finish.setOnClickListener(this);
        mImage_music.setOnClickListener(this);
        mImage_top.setOnClickListener(this);

        if (unit_state.equals("Mile")) {
            mText_speed.setText(getString(R.string.speed_0_0mph));
            mText_avg_speed.setText(getString(R.string.avg_speed_0_0mph));
            mText_distance.setText("0.0Mile");
            num = 0.6213712;
        } else if (unit_state.equals("KM")) {
            mText_speed.setText(R.string.speed_0_0kmh);
            mText_avg_speed.setText(R.string.avg_speed_0_0kmh);
            mText_distance.setText("0.0KM");
            num = 1.0;
        }


        // The receiver is registered on the hosting activity and is unregistered only in
        // onDestroy, so frames are handled between those two points whether or not the fragment is
        // resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("LFBluetootService.ACTION_GATT_CONNECTED");
        filter.addAction("LFBluetootService.ACTION_GATT_DISCONNECTED");
        filter.addAction("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("LFBluetootService.ACTION_DATA_AVAILABLE");
        getActivity().registerReceiver(mReceiver, filter);
    }


    private void initView() {
        mImage_top = (ImageView) rootview.findViewById(R.id.sport_top_iv);
        mImage_music = (ImageView) rootview.findViewById(R.id.sport_music);
        mText_speed = (TextView) rootview.findViewById(R.id.sport_text_speed);
        mText_avg_speed = (TextView) rootview.findViewById(R.id.sport_text_avg_speed);
        mText_time = (TextView) rootview.findViewById(R.id.sport_text_time);
        mText_distance = (TextView) rootview.findViewById(R.id.sport_text_distance);
        mButton_start = (Button) rootview.findViewById(R.id.sport_button_start);
        mButton_finish = (Button) rootview.findViewById(R.id.sport_button_finish);
        mButton_pause = (Button) rootview.findViewById(R.id.sport_button_pause);
        mRl_unstart = (RelativeLayout) rootview.findViewById(R.id.sport_rl_unstart);
        // MyApplication.preferences must already be set when the view is built.
        preferences = MyApplication.preferences;
        preferencesEditor = preferences.edit();
        pointList = new ArrayList<LatLng>();
        mLocationArray = new JSONArray();
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        if (isLogin) {
            // email is read only for a logged-in user and is sent with each posted ride.
            email = preferences.getString("name", "");
        }

        // Mile is the default when no unit is stored.
        unit_state = preferences.getString("unit_state", "Mile");

        lfBluetootService = LFBluetootService.getInstent();


    }

    @SuppressLint("NewApi")
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the unit so that a change made on another screen takes effect. The labels
        // return to their zero texts until the next frame refreshes them.
        unit_state = preferences.getString("unit_state", "Mile");
        if (unit_state.equals("Mile")) {
            mText_speed.setText(getString(R.string.speed_0_0mph));
            mText_avg_speed.setText(getString(R.string.avg_speed_0_0mph));
            mText_distance.setText("0.0Mile");
            num = 0.6213712;
        } else if (unit_state.equals("KM")) {
            mText_speed.setText(getString(R.string.speed_0_0kmh));
            mText_avg_speed.setText(getString(R.string.avg_speed_0_0kmh));
            mText_distance.setText("0.0KM");
            num = 1.0;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with connect in onViewCreated and with the receiver registration in initEvent.
        mGoogleApiClient.disconnect();
        getActivity().unregisterReceiver(mReceiver);
        // A ride's clock and the location updates that getCurrentLocation requested end with the
        // screen.
        if (locationTime != null) {
            locationTime.cancel();
        }
        mLocationManager.removeUpdates(mLocationListener);

    }


    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.sport_top_iv:
                getActivity().startActivity(new Intent(getActivity(), ActivitiesAcvitity.class));
                break;

            case R.id.sport_music:
                Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
                getActivity().startActivity(intent);
                break;
            case R.id.sport_button_pause:
                // isResume true means paused, so this branch resumes. A cancelled java.util.Timer
                // cannot be scheduled again, so a new Timer and task are made; they tick at once
                // and then every second.
                if (isResume) {
                    isResume = false;
                    locationTime = new Timer();
                    locationTask = new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(10);
                        }
                    };
                    locationTime.schedule(locationTask, 0, 1000);

                    mButton_pause.setText(getString(R.string.pause));
                    mButton_pause.setBackground(getResources().getDrawable(R.mipmap.sport_pause));

                } else {

                    mButton_pause.setText(R.string.resume);
                    mButton_pause.setBackground(getResources().getDrawable(R.mipmap.sport_resume));
                    // Cancelling the Timer stops the seconds count. Fixes and frames still arrive,
                    // but they are not added to the route or distance while isResume is true.
                    locationTime.cancel();
                    isResume = true;
                }
                break;

            case R.id.sport_button_finish:
                // Finish runs in this order: stop the clock, mark the ride over, restore the Pause
                // button, hide the ride controls, clear the map, then hand off and reset in
                // turnToTrackHistory.
                isStop = true;
                if (locationTime != null) {
                    locationTime.cancel();
                }
                if (locationTask != null) {
                    locationTask.cancel();
                }
                isStartLocation = false;
                // A ride finished while paused leaves the next one running, with the Pause button.
                isResume = false;
                mButton_pause.setText(getString(R.string.pause));
                mButton_pause.setBackground(getResources().getDrawable(R.mipmap.sport_pause));
                mButton_start.setVisibility(View.VISIBLE);
                mRl_unstart.setVisibility(View.GONE);
                if (mMap != null) {
                    mMap.setMyLocationEnabled(false);
                    // clear removes the route polylines and the marker. The red end marker appears
                    // on the next fix because isStop is now true.
                    mMap.clear();
                }
                checkPermission();
                turnToTrackHistory();

                break;
            case R.id.sport_button_start:
                startRide();
                break;

            default:
                break;
        }
    }

    private void turnToTrackHistory() {
        // Queues one more tick on mHandler; when called on the main thread, that tick is handled
        // after this method returns.
        mHandler.sendEmptyMessage(10);
        location = changeJsonToData(mLocationArray);
        time = current_time;
        timeInterval_stop = System.currentTimeMillis();
        timeInterval_start = timeInterval;
        Intent locationIntent = new Intent();
        locationIntent.setClass(getActivity(), ActivitiesToHistory.class);
        Bundle bundle = new Bundle();
        bundle.putString("location", changeJsonToData(mLocationArray));
        // Two decimals with Locale.CHINA, which uses a dot as the decimal separator, so 6.256 is
        // sent as "6.26".
        bundle.putString("distance", String.format(Locale.CHINA, "%.2f", totalDistance));
        bundle.putString("topSpeed", "" + topSpeed);
        bundle.putString("timeInterval", "" + timeInterval);
        bundle.putString("time", "" + current_time);
        bundle.putString("avgSpeed", "" + avg_speed);
        locationIntent.putExtras(bundle);
        getActivity().startActivity(locationIntent);

        Log.d(TAG, "put________email--" + email);
        Log.d(TAG, "put________location--" + location);
        Log.d(TAG, "put________timeInterval--" + timeInterval_start);
        Log.d(TAG, "put________distance--" + totalDistance);
        Log.d(TAG, "put________time--" + time);
        Log.d(TAG, "put________topspeed--" + topSpeed);
        // save and post must run before the resets below, since both read totalDistance, topSpeed
        // and mLocationArray.
        save();
        if (isLogin) {
            post();
        }
        // Clears the counters for the next ride. v_start and v_pause_start are not reset here;
        // odometer frames rewrite them before the next Start.
        current_time = 0;
        totalDistance = 0;
        avg_speed = 0;
        topSpeed = 0;
        v_pause_sum = 0;
        v_pause = 0;
        mLocationArray = new JSONArray();
        pointList.clear();
    }


    /**
     * Builds one GPSInfo row from the current ride. start holds epoch seconds and ntime holds
     * time, so this relies on turnToTrackHistory having copied current_time into time first.
     */
    public void save() {

        gpsinfoService = new GPSInfoService(getActivity());

        String current_location = changeJsonToData(mLocationArray);
        String start = String.valueOf(timeInterval);
        String current_distance = String.valueOf(totalDistance);
        String current_ntime = String.valueOf(time);
        String current_topSpeed = String.valueOf(topSpeed);
        String current_avgSpeed = String.valueOf(avg_speed);


        GPSInfo gpsinfo = new GPSInfo(current_location, start, current_distance, current_ntime, current_topSpeed, current_avgSpeed);
        // "[]" means no point passed the step filter, and then nothing is inserted.
        if (current_location.equals("[]")) {
            Toast.makeText(getActivity(), "no location!", Toast.LENGTH_SHORT).show();
        } else {
            gpsinfoService.insert(gpsinfo);
        }

        Log.d(TAG, "save_location--" + current_location);
        Log.d(TAG, "current_start--" + start);
        Log.d(TAG, "current_distance--" + current_distance);
        Log.d(TAG, "current_ntime--" + current_ntime);
        Log.d(TAG, "current_topSpeed--" + current_topSpeed);
        Log.d(TAG, "current_avgSpeed--" + current_avgSpeed);

    }

    /**
     * Sends the ride fields captured by turnToTrackHistory (location, timeInterval_start, time),
     * so that method calls it once they are captured and before it resets them.
     */
    private void post() {
        // The server host comes from preferences, with a built-in default. The form map is built
        // now, and Volley reads it back through getParams when it sends the request.
        url = "http://" + preferences.getString(Constants.PREFERENCES_SERVER, "203.0.113.10") + "/FreeWheel/saveActivity.php";
        map = new HashMap<>();
        map.put("email", email);
        map.put("location", location);
        map.put("timeInterval", String.valueOf(timeInterval_start));
        map.put("distance", String.format(Locale.CHINA, "%.2f", totalDistance));
        map.put("time", String.valueOf(time));
        map.put("topSpeed", String.valueOf(topSpeed));

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d(TAG, "s====" + s);
                        try {
                            JSONObject object = new JSONObject(s);
                            // A status other than "0" is shown to the user as the server's error
                            // text. A body that is not JSON is only logged.
                            if (!(object.getString("status").equals("0"))) {
                                Toast.makeText(getActivity(), object.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("volleyerror", "erro2");
                    }
                }) {
            @Nullable
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return map;
            }
        };
        VolleySingleton.getVolleySingleton(getActivity()).addToRequestQueue(stringRequest);

    }


    /**
     * Without fine-location permission this only asks for it and the ride does not start. The
     * permission result does not start it either, so the user taps Start again.
     */
    private void startRide() {

        int checkPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            Log.d(TAG, "申请权限！--onClick");
        } else {
            if (mMap != null) {
                Log.d(TAG, "有权限--onClick");
                checkPermission();
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setAllGesturesEnabled(true);
            }
            mButton_start.setVisibility(View.GONE);
            mRl_unstart.setVisibility(View.VISIBLE);
            // Whole seconds since the epoch; for example, a clock of 12345678 ms gives 12345.
            timeInterval = (long) (System.currentTimeMillis() / 1000.0);
            locationTime = new Timer();
            locationTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(10);
                }
            };
            locationTime.schedule(locationTask, 0, 1000);
            // Blocks the calling thread for one second before isStartLocation turns on, so no fix
            // or frame counts toward the ride during that second.
            SystemClock.sleep(1000);
            isStartLocation = true;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setOnMyLocationButtonClickListener(this);
        int checkPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            Log.d(TAG, "申请权限！--onClick");
        } else {
            if (mMap != null) {
                Log.d(TAG, "有权限--onClick");
                checkPermission();
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setAllGesturesEnabled(true);
                // getCurrentLocation uses criteria to pick the provider for the last known fix, so
                // it must be set before that call.
                criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(false);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                mMap.setMaxZoomPreference(20);
                getCurrentLocation();
            }

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "requestCode=" + requestCode);

        // Request code 1 is the one used by both startRide and onMapReady.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mMap != null) {
                        checkPermission();
                        mMap.setMyLocationEnabled(true);
                        mMap.getUiSettings().setMyLocationButtonEnabled(true);
                        mMap.getUiSettings().setAllGesturesEnabled(true);
                        // Starts the location updates that onMapReady could not start without it.
                        onMapReady(mMap);
                    }
                } else {
                    Log.d(TAG, "权限被拒绝--onRequestPermissionsResult");
                }
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        myConnected = true;
    }

    private boolean myConnected;

    @Override
    public void onConnectionSuspended(int i) {
        myConnected = false;
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        mLocationListener = null;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public boolean onMyLocationButtonClick() {
        boolean state;
        // Returning true tells the map the click was handled, which skips its default centring.
        // With no fix yet, false lets the map centre by itself.
        if (mLocation == null) {
            state = false;
        } else {
            LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
            state = true;
        }

        return state;
    }


    /**
     * Both providers report to mLocationListener at most once a second and after a move of at
     * least 1 m. When both are enabled, the network branch runs last, so its last known fix
     * replaces the GPS one in mLocation. When neither is enabled, mLocation keeps its previous
     * value.
     */
    private void getCurrentLocation() {
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGPSEnabled || isNetworkEnabled) {
            if (isGPSEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        1000, 1, mLocationListener);

                String s = mLocationManager.getBestProvider(criteria, true);
                mLocation = mLocationManager.getLastKnownLocation(s);

                if (mLocation != null) {
                    Log.d(TAG, mLocation.getLatitude() + "--gps--" + mLocation.getLongitude());
                    longitude = mLocation.getLongitude();
                    latitude = mLocation.getLatitude();
                }
            }

            if (isNetworkEnabled) {

                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        1000, 1, mLocationListener);
                checkPermission();
                String s = mLocationManager.getBestProvider(criteria, true);
                mLocation = mLocationManager.getLastKnownLocation(s);

                if (mLocation != null) {
                    Log.d(TAG, mLocation.getLatitude() + "--wifi--" + mLocation.getLongitude());
                    longitude = mLocation.getLongitude();
                    latitude = mLocation.getLatitude();

                }
            }
        }
        // A fix counts as usable only when its accuracy is below 100 m. drawMarker then animates
        // to zoom 13, and this second animation, to zoom 17 with a 30-degree tilt, follows it.
        if (mLocation != null && mLocation.getAccuracy() < 100) {
            drawMarker(mLocation, R.mipmap.location_green);
            cameraPosition = new CameraPosition.Builder().target(
                    new LatLng(mLocation.getLatitude(), mLocation.getLongitude()))
                    .zoom(17).bearing(0).tilt(30).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

    }

    /**
     * clear also removes the route polyline. The map shows only this marker until the next
     * recorded step redraws the route from pointList.
     */
    private void drawMarker(Location location, int pic) {
        if (mMap != null) {
            mMap.clear();
            LatLng gps = new LatLng(location.getLatitude(), location.getLongitude());
            markerOptions = new MarkerOptions().position(gps)
                    .icon(BitmapDescriptorFactory.fromResource(pic))
                    .title(getActivity().getString(R.string.current_position));
            marker = mMap.addMarker(markerOptions);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(gps, 13));
        }
    }

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // startLat is the previous position: the last fix, the last known fix from
                // getCurrentLocation, or 0,0 before either exists. The step to the new fix is
                // measured from it.
                startLat = new LatLng(latitude, longitude);
                Log.d(TAG, "onLocationChanged2---latitude2=" + String.valueOf(latitude) + "longitude=" + String.valueOf(longitude));

                mLocation = location;
                latitude = mLocation.getLatitude();
                longitude = mLocation.getLongitude();
                altitude = mLocation.getAltitude();
                lalng = new LatLng(latitude, longitude);
                Log.d(TAG, "onLocationChanged2---latitude3=" + String.valueOf(latitude) + "longitude=" + String.valueOf(longitude));
                // Example: a fix 0.00005 degrees of latitude north of the last one is about 5.6 m
                // away, which passes the 1 to 10 m window. The same point repeated gives 0, or NaN
                // from getDistance, and is skipped, because NaN fails every comparison.
                distance = getDistance(startLat, lalng);
                Log.d(TAG, "distance=" + distance);
                // Only record plausible steps while riding and not paused
                if (distance < 10 && distance >= 1 && isStartLocation && (!isResume) && (mLocation.getAccuracy() < 100)) {

                    cameraPosition = new CameraPosition.Builder().target(
                            new LatLng(latitude, longitude))
                            .zoom(17).bearing(0).tilt(30).build();
                    mLocationObject = changeDataToJson(altitude, longitude, latitude);
                    mLocationArray.put(mLocationObject);

                    // getSpeed() is in metres per second; topSpeed is in the shown unit, as the
                    // speed frames give it: km/h times num.
                    if (topSpeed < mLocation.getSpeed() * 3.6 * num) {
                        topSpeed = mLocation.getSpeed() * 3.6 * num;
                    }
                    // A new Polyline is given the whole pointList, so the drawn line runs through
                    // every accepted point of the ride so far.
                    rectOptions = new PolylineOptions();
                    rectOptions.add(lalng);
                    polyline = mMap.addPolyline(rectOptions);
                    polyline.setWidth(15);
                    polyline.setColor(Color.RED);
                    polyline.setGeodesic(true);
                    pointList.add(lalng);
                    polyline.setPoints(pointList);

                }
                // Runs on the first fix after Finish, whether or not that fix passed the step
                // filter.
                if (isStop) {
                    if (marker != null) {
                        marker.remove();
                    }
                    drawMarker(mLocation, R.mipmap.location_red);
                    isStop = false;
                }

            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };


    /**
     * The keys match those that changeJsonToData reads back.
     */
    public JSONObject changeDataToJson(double altitude, double longitude, double latitude) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("altitude", altitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("latitude", latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Writes each value as raw text between fixed keys. An empty array gives "[]", which save
     * treats as no route, and a single point gives one object with no trailing comma. An element
     * missing a key is logged and left out.
     */
    public String changeJsonToData(JSONArray jsonArray) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject o = (JSONObject) jsonArray.get(i);

                String altitude = o.getString("altitude");
                String longitude = o.getString("longitude");
                String latitude = o.getString("latitude");

                if (i == jsonArray.length() - 1) {
                    sb.append("{\"altitude\":" + altitude + ",\"longitude\":" + longitude + ",\"latitude\":" + latitude + "}");
                } else {
                    sb.append("{\"altitude\":" + altitude + ",\"longitude\":" + longitude + ",\"latitude\":" + latitude + "},");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sb.append("]");
        return sb.toString();
    }

    private static final double EARTH_RADIUS = 6371.0;

    // Great-circle distance in meters
    public double getDistance(LatLng lat_a, LatLng lat_b) {
        double lat1 = (Math.PI / 180) * lat_a.latitude;
        double lat2 = (Math.PI / 180) * lat_b.latitude;

        double lon1 = (Math.PI / 180) * lat_a.longitude;
        double lon2 = (Math.PI / 180) * lat_b.longitude;

        // Spherical law of cosines with the radius in kilometres, hence the multiplication by
        // 1000. Two points 0.001 degrees of latitude apart on one meridian give 6371 × 0.0000175
        // rad ≈ 0.111 km, returned as about 111 m. For identical or very close points, rounding
        // can push the acos argument just above 1, and acos then returns NaN.
        double dis = EARTH_RADIUS * Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1));

        dis = dis * 1000;
        return dis;
    }

    /**
     * Limits an EditText by weighted length from getCharacterNum. When the current text plus the
     * new text would pass count, the whole insertion is dropped and err_msg is shown as a toast.
     * For count 10, current text of weight 6 plus an insertion of weight 4 is kept, but an
     * insertion of weight 5 is dropped entirely. dest is the whole current text, including any
     * part being replaced.
     */
    public static void lengthFilter(final Context context, EditText editText, final int count, final int err_msg) {
        InputFilter[] filters = {
                new InputFilter.LengthFilter(count) {

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                               int dstart, int dend) {
                        int destLen = getCharacterNum(dest.toString());
                        int sourceLen = getCharacterNum(source.toString());
                        if (destLen + sourceLen > count) {
                            Toast.makeText(context, err_msg, Toast.LENGTH_SHORT).show();
                            source = "";
                        }
                        return source;
                    }
                }
        };
        editText.setFilters(filters);
    }

    /**
     * Null or empty text gives 0. Otherwise the result is the length plus getChineseNum, so each
     * counted character weighs two: "ab中" gives 3 + 1 = 4.
     */
    public static int getCharacterNum(final String content) {
        return (null == content || "".equals(content)) ? 0
                : (content.length() + getChineseNum(content));
    }

    /**
     * A char counts when narrowing it to a signed byte and widening it back changes its value.
     * That holds for code units 0x80 through 0xFF7F, while ASCII and 0xFF80 through 0xFFFF count
     * as 0.
     */
    public static int getChineseNum(String s) {

        int num = 0;
        char[] myChar = s.toCharArray();
        for (int i = 0; i < myChar.length; i++) {
            if ((char) (byte) myChar[i] != myChar[i]) {
                num++;
            }
        }
        return num;
    }

    /**
     * Created with the fragment, so its messages are handled on the looper of the thread that
     * constructed it. Timer tasks only post message 10, which keeps view updates off the Timer
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    // Shows the count before adding one, so the first tick after Start displays
                    // zero seconds.
                    mText_time.setText(ChangeToHour.changeTomin(current_time));
                    current_time++;
                    break;
            }
        }
    };

    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Bond-state and GATT connection actions are only logged; only data frames change ride
            // state.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int pin = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (pin) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.e(TAG, "BluetoothDevice bonded");
                        break;
                }
            } else if ("LFBluetootService.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_CONNECTED");
            } else if ("LFBluetootService.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_DISCONNECTED");
            } else if ("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");

            } else if ("LFBluetootService.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_DATA_AVAILABLE");

                final byte[] data = intent.getByteArrayExtra("LFBluetootService.EXTRA_DATA");
                final String message = BytesUtils.BytesToString(data);
                Log.i(TAG + ":", message);
                // 6-byte frame: 0xAA, command, value high, value low, ?, 0xBB
                if (data.length == 6 && (data[0] & 0xFF) == 0xAA && (data[5] & 0xFF) == 0xBB) {
                    int command = data[1] & 0xFF;
                    int valueH = data[2] & 0xFF;
                    int valueL = data[3] & 0xFF;
                    Log.d(TAG, "command=" + command + "valueH=" + valueH + "valueL=" + valueL);


                    // Joining the two bytes as zero-padded hex gives valueH × 256 + valueL. For
                    // example, 0x01 and 0x2C give "012c", so licheng is 300, which the 0xf2 case
                    // reads as 30.0. sudu takes only the low byte: 0x2C is 44.
                    String valueHi = Integer.toHexString(valueH);
                    if (valueHi.length() < 2) {
                        valueHi = "0" + valueHi;
                    }
                    String valueLi = Integer.toHexString(valueL);
                    if (valueLi.length() < 2) {
                        valueLi = "0" + valueLi;
                    }
                    sudu = Integer.parseInt(valueLi, 16);


                    String s = valueHi + valueLi;
                    Log.d(TAG, "licheng------------" + s);
                    licheng = Integer.parseInt(s, 16);
                    // The unit is read again on every frame, so a change takes effect without
                    // reopening the screen.
                    unit_state = preferences.getString("unit_state", "Mile");
                    if (unit_state.equals("Mile")) {
                        num = 0.6213712;
                    } else if (unit_state.equals("KM")) {
                        num = 1.0;
                    }

                    Log.d(TAG, "num.............." + num);
                    switch (command) {
                        // Speed frame, used only during a ride, pauses included. When neither
                        // FragmentVehicle flag is set, the value is in tenths: sudu 44 gives 4.4
                        // km/h, or about 2.73 MPH with num 0.6213712. Otherwise sudu is taken as
                        // whole units.
                        case 0xf1:
                            if (isStartLocation) {
                                if ((!FragmentVehicle.isFighter) && !FragmentVehicle.isSkate) {
                                    num_ten = (float) (sudu / 10.0F * num);
                                } else {
                                    num_ten = (float) (sudu * num);
                                }
                                if (num_ten > topSpeed) {
                                    topSpeed = num_ten;
                                }

                                if (unit_state.equals("Mile")) {
                                    mText_speed.setText(getActivity().getString(R.string.speed) + String.format(Locale.CHINA, "%.1f", num_ten) + " MPH");
                                } else if (unit_state.equals("KM")) {
                                    mText_speed.setText(getActivity().getString(R.string.speed) + String.format(Locale.CHINA, "%.1f", num_ten) + " KMH");
                                }

                            }
                            break;
                        // Odometer frame. Before Start, each frame moves v_start and v_pause_start
                        // to the latest reading, so the ride counts from the last value seen
                        // before Start.
                        case 0xf2:
                            Log.d(TAG, "sport------------licheng=" + licheng);
                            if (!isStartLocation) {

                                v_start = licheng / 10.0;
                                v_pause_start = licheng / 10.0;
                                Log.d(TAG, "sport------------value=start-----------" + v_start);
                            } else {
                                v_end = licheng / 10.0;
                                Log.d(TAG, "sport------------isresume" + isResume);
                                // While paused, v_pause holds the odometer gain since the pause
                                // began, and distance is not updated. On the first frame after
                                // resuming, v_pause is added to v_pause_sum.
                                if (isResume) {
                                    v_pause = v_end - v_pause_start;
                                    Log.d(TAG, "sport------------v_pause_start=false-----------" + v_end + "-----" + v_pause_start + "-----" + v_pause);
                                } else {
                                    v_pause_sum = v_pause_sum + v_pause;
                                    v_pause = 0;
                                    v_pause_start = licheng / 10.0;
                                    Log.d(TAG, "sport------------v_pause_start=true-----------" + current_time + "--------" + v_pause_sum);
                                    // Example: v_start is 100.0, a pause runs from 105.0 to 107.0,
                                    // and the next frame after resuming reads 108.0. Then
                                    // v_pause_sum is 2.0 and distance is (108.0 − 100.0 − 2.0) ×
                                    // num = 6.0 in KM.
                                    totalDistance = (v_end - v_start - v_pause_sum) * num;
                                    // Distance per hour from riding seconds: 6.0 over 1800 s gives
                                    // 12.0. With current_time 0, the double division gives
                                    // Infinity, or NaN when the distance is also zero.
                                    avg_speed = totalDistance * 60 * 60 / current_time;

                                }

                                Log.d(TAG, "sport------------value=end-----------" + v_end);
                                Log.d(TAG, "sport------------v_pause=-----------" + v_pause);
                                Log.i(TAG, "sport------------totalDistance=" + totalDistance);


                                if (unit_state.equals("Mile")) {
                                    mText_distance.setText(String.format(Locale.CHINA, "%.2f", totalDistance) + " Mile");
                                    mText_avg_speed.setText(getActivity().getString(R.string.avg_speed) + String.format(Locale.CHINA, "%.1f", avg_speed) + " MPH");
                                } else if (unit_state.equals("KM")) {
                                    mText_distance.setText(String.format(Locale.CHINA, "%.2f", totalDistance) + " KM");
                                    mText_avg_speed.setText(getActivity().getString(R.string.avg_speed) + String.format(Locale.CHINA, "%.1f", avg_speed) + " KMH");
                                }
                            }
                            break;
                        default:
                            break;
                    }


                }


            }
        }
    };
}
