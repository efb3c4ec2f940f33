/*
 * Shows a live vehicle dashboard fed by Bluetooth LE data and sends control commands back. The
 * dashboard has a speed needle, speed text, a battery icon, trip and odometer values, and light
 * and standby buttons. onViewCreated calls initView, which reads saved preferences, registers the
 * broadcast receiver and asks the device for its identifier; initEvent then wires clicks and
 * resets the display. The receiver matches identifier strings to pick a vehicle kind, then decodes
 * six-byte frames into display updates. The static vehicle flags and the unit factor num are state
 * that incoming frames and button clicks both read, and onStart or a device pick binds the service
 * that connects to LastAddress.
 */
package com.cn.pelrero.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.pelrero.Bluetooth.LFBluetootService;
import com.cn.pelrero.Bluetooth.SearchBluetoothActivity;
import com.cn.pelrero.MyApplication;
import com.cn.pelrero.R;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click listener; onClick dispatches on the view id of the five views that
 * initEvent registers.
 */
public class FragmentVehicle extends Fragment implements View.OnClickListener {
    // Debugging
    private static final String TAG = "FragmentVehicle";
    /**
     * When true, onClick writes extra log lines; the other log calls ignore it.
     */
    private static final boolean D = true;
    private String lastVehicle = "";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Each place that assigns these three flags sets one true and the other two false, from the
     * stored lastVehicle in initView or from an identifier in the receiver; being static, every
     * instance of this class sees the same choice.
     */
    public static boolean isFighter = true;
    public static boolean isOffRoad = false;
    public static boolean isSkate = false;
    BluetoothDevice mDevice;
    // Layout Views
    private View rootview;
    private ImageView mImage_bluetooth;
    private ImageView mImage_setting;
    private ImageView mImage_speed;
    private ImageView mImage_battery;
    private TextView mText_speed_value;
    private TextView mText_speed_unit;
    private TextView mText_trip_unit;
    private TextView mText_trip_value;
    private TextView mText_odo_unit;
    private TextView mText_odo_value;
    private ImageButton mButton_lights;
    private ImageButton mButton_standby;
    private ImageButton mButton_mode;
    private ConnectivityManager cm;
    private SharedPreferences preferences;
    /**
     * Multiplier applied to every decoded speed and distance: 1.0 for KM and 0.6213712 for Mile,
     * set in onResume and setDefautView.
     */
    private double num = 1.0;
    private String LastAddress;
    private int[] batteryIconArray;
    private boolean isStart;
    private boolean isLight;
    private boolean isFighterLight;
    /**
     * First hex digit of the high byte from the last 0xf2 frame; a later 0xf3 frame for the
     * fighter kind puts it in front of its four digits to form a five-digit odometer value. It
     * stays "0" until an 0xf2 frame arrives.
     */
    private String zuigaowei = "0";
    /**
     * Last computed speed after scaling by num; it is kept between frames, so an 0xf1 frame while
     * no vehicle flag is set shows the previous value again.
     */
    private float num_ten = 0;
    private TextView mText_speed_num, mText_lights;
    private LFBluetootService bleService = null;
    private String mConnectedDeviceName = null;
    private ValueAnimator indicatorAnimator;
    private BluetoothAdapter mBluetoothAdapter = null;
    private String leiji;
    private int ljlc;
    List<Integer> speedPicMi;
    private String unit_state;
    /**
     * Set after either bindService call so onDestroy knows to unbind.
     */
    private boolean isBound;
    /**
     * Receives the service once a bind from onStart or onActivityResult completes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((LFBluetootService.LocalBinder) service).getService();
            // If initialization fails the host activity is closed, since no frames or commands can
            // pass without the service.
            if (!bleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                getActivity().finish();
            } else if (mDevice != null) {
                // mDevice is set only in onActivityResult after the user picks a device, so a bind
                // from onStart alone does not start a connection; after a pick, LastAddress holds
                // the picked address.
                bleService.connect(LastAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };


    @SuppressLint("NewApi")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Bond state changes are only logged.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int devicestate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (devicestate) {
                    case BluetoothDevice.BOND_NONE:
                        Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.e(TAG, "BluetoothDevice bonded");
                        break;
                }
            } else if ("LFBluetootService.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_CONNECTED");
            } else if ("LFBluetootService.ACTION_BLE_CODE_OK".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_CONNECTED");
            } else if ("LFBluetootService.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_DISCONNECTED");
                // On disconnect the display returns to its zeroed default through setDefautView.
                setDefautView();
            } else if ("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d(TAG, "LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
            } else if ("LFBluetootService.ACTION_DATA_AVAILABLE".equals(action)) {
                //十进制字节
                Log.d(TAG, "LFBluetootService.ACTION_DATA_AVAILABLE");
                byte[] data = intent.getByteArrayExtra("LFBluetootService.EXTRA_DATA");
                String readMessage = "";
                try {
                    // Decodes the payload as GBK text so identifier strings can be compared;
                    // binary frames go through the same decode but match none of the identifiers.
                    readMessage = new String(data, "gbk");
                    Log.i(TAG, "readMessage=" + readMessage);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Each recognised identifier selects a vehicle kind and stores it as lastVehicle
                // so the next start restores it. It also sets the speed label to that kind's
                // full-scale speed for the current unit, which is the divisor later used for the
                // needle angle.
                if (readMessage.equals("imoogoo-doc02") || readMessage.equals("FREEWHEEL2112")) {
                    isFighter = true;
                    isOffRoad = false;
                    isSkate = false;
                    preferences.edit().putString("lastVehicle", "fighter").commit();
                    if (unit_state.equals("Mile")) {
                        mText_speed_num.setText("25");
                    } else if (unit_state.equals("KM")) {
                        mText_speed_num.setText("40");
                    }
                } else if (readMessage.equals("imoogoo-doc01")) {
                    isFighter = false;
                    isOffRoad = true;
                    isSkate = false;
                    preferences.edit().putString("lastVehicle", "offroad").commit();
                    if (unit_state.equals("Mile")) {
                        mText_speed_num.setText("15");
                    } else if (unit_state.equals("KM")) {
                        mText_speed_num.setText("24");
                    }
                } else if (readMessage.equals("imoogoo-doc03")) {
                    isFighter = false;
                    isOffRoad = false;
                    isSkate = true;
                    preferences.edit().putString("lastVehicle", "skate").commit();
                    // The skate kind turns the lights button into a remote button; onClick then
                    // opens RemoteActivity for it.
                    mButton_lights.setBackgroundResource(R.drawable.selector_remote);
                    mText_lights.setText(getString(R.string.remote));
                    if (unit_state.equals("Mile")) {
                        mText_speed_num.setText("30");
                    } else if (unit_state.equals("KM")) {
                        mText_speed_num.setText("50");
                    }
                }
                // Data frames are exactly six bytes: 0xaa first, then a command byte, a high and a
                // low value byte, a fifth byte that is not read, and 0xbb last.
                if (data.length == 6) {
                    if ((data[0] & 0xff) == 0xaa && (data[5] & 0xff) == 0xbb) {
                        int command, valueH, valueL, value;
                        command = data[1] & 0xff;
                        valueH = data[2] & 0xff;
                        valueL = data[3] & 0xff;
                        // value, licheng and the four-digit valueHex all give the same 16-bit
                        // number, high byte first; for example, bytes 0x01 and 0x2c give 300.
                        value = valueH << 8 | valueL;
                        Log.d(TAG, "command=" + command + "valueH=" + valueH + "valueL=" + valueL);
                        String valueHi = Integer.toHexString(valueH);
                        if (valueHi.length() < 2) {
                            valueHi = "0" + valueHi;
                        }
                        String valueLi = Integer.toHexString(valueL);
                        if (valueLi.length() < 2) {
                            valueLi = "0" + valueLi;
                        }
                        // sudu is just the low byte as a number from 0 to 255; the two-digit
                        // padding only matters for the string forms used by the 0xf2, 0xf3, 0xf7
                        // and 0xe1 cases.
                        int sudu = Integer.parseInt(valueLi, 16);
                        String valueHex = valueHi + valueLi;
                        Log.d(TAG, "licheng------------" + valueHex);
                        int licheng = Integer.parseInt(valueHex, 16);
                        // The command byte decides which reading the two value bytes carry; other
                        // commands are ignored.
                        switch (command) {
                            case 0xf1:
                                // In 0xf1 frames the high byte is the battery level and the low
                                // byte the speed; after masking the level is 0 to 255, so levels
                                // above 100 are clamped and show the full icon.
                                if (valueH < 0)
                                    valueH = 0;
                                else if (valueH > 100)
                                    valueH = 100;
                                // The needle angle is speed times 315 divided by the kind's
                                // full-scale speed, so reaching full scale turns the needle to 315
                                // degrees; for the fighter in KM, a low byte of 20 gives 20 * 315
                                // / 40 = 157.5.
                                if (isFighter) {
                                    num_ten = (float) (sudu * num);
                                    if (unit_state.equals("KM")) {
                                        setSpeedValue((float) (num_ten * 315 / 40.0));
                                    } else if (unit_state.equals("Mile")) {
                                        setSpeedValue((float) (num_ten * 315 / 25.0));
                                    }
                                }
                                if (isSkate) {
                                    num_ten = (float) (sudu * num);
                                    if (unit_state.equals("KM")) {
                                        setSpeedValue((float) (num_ten * 315 / 50.0));
                                    } else if (unit_state.equals("Mile")) {
                                        setSpeedValue((float) (num_ten * 315 / 30.0));
                                    }
                                }
                                if (isOffRoad) {
                                    // The off-road kind reports speed in tenths, so its low byte
                                    // is divided by 10 first: 120 becomes 12.0 and in KM points
                                    // the needle at 12 * 315 / 24 = 157.5.
                                    num_ten = (float) (sudu / 10f * num);
                                    if (unit_state.equals("KM")) {
                                        setSpeedValue((float) (num_ten * 315 / 24.0));
                                    } else if (unit_state.equals("Mile")) {
                                        setSpeedValue((float) (num_ten * 315 / 15.0));
                                    }
                                }
                                // Battery icon bands: below 38 shows empty, 38 to 59 the second
                                // icon, 60 to 69 the third, 70 to 99 the fourth, and exactly 100
                                // full.
                                if (valueH < 38)
                                    mImage_battery.setImageResource(batteryIconArray[0]);
                                else if (valueH <= 59)
                                    mImage_battery.setImageResource(batteryIconArray[1]);
                                else if (valueH <= 69)
                                    mImage_battery.setImageResource(batteryIconArray[2]);
                                else if (valueH <= 99)
                                    mImage_battery.setImageResource(batteryIconArray[3]);
                                else if (valueH == 100)
                                    mImage_battery.setImageResource(batteryIconArray[4]);

                                // The text uses num_ten, already scaled for the unit, with one
                                // decimal place.
                                mText_speed_value.setText(String.format(Locale.CHINA, "%.1f", num_ten));
                                Log.d(TAG, "num_ten=" + num_ten + "sudu=" + String.format(Locale.CHINA, "%.1f", valueL / 10.0f) + "valueL=" + valueL);

                                break;

                            case 0xf2:

                                // Trip is the full 16-bit value in tenths, scaled by num; 300
                                // shows 30.0 in KM.
                                mText_trip_value.setText(String.format(Locale.CHINA, "%.1f", value * num / 10.0));

                                // Keeps the first hex digit of the high byte for the next 0xf3
                                // frame; a high byte of 0x1a keeps "1".
                                zuigaowei = valueHi.substring(0, 1);
                                break;
                            case 0xf3:
                                if (isFighter) {
                                    // For the fighter kind the odometer is five hex digits:
                                    // zuigaowei, then the high and low bytes. After an 0xf2 high
                                    // byte of 0x1a and an 0xf3 frame with bytes 0x23 and 0x45,
                                    // leiji is "12345", ljlc is 74565, and KM shows 7456.5.
                                    leiji = valueHi + valueLi;
                                    leiji = zuigaowei + leiji;
                                    ljlc = Integer.parseInt(leiji, 16);
                                    mText_odo_value.setText(String.format(Locale.CHINA, "%.1f", ljlc * num / 10.0));
                                } else {
                                    // Other kinds use only the 16-bit value in tenths, so their
                                    // odometer tops out at 6553.5 before scaling.
                                    mText_odo_value.setText(String.format(Locale.CHINA, "%.1f", licheng * num / 10.0));
                                }
                                break;
                            case 0xf7:
                                // 0xf7 packs three states into hex digits. The first digit of the
                                // low byte is the lamp, its second digit the standby state, and
                                // the first digit of the high byte the fighter light. A low byte
                                // of 0x12 selects the lights button and deselects standby, and any
                                // other digit leaves that state unchanged.
                                String kaideng = valueLi.substring(0, 1);
                                if (kaideng.equals("0")) {
                                    isLight = false;
                                    mButton_lights.setSelected(false);
                                } else if (kaideng.equals("1")) {
                                    isLight = true;
                                    mButton_lights.setSelected(true);
                                }
                                String kaiguanji = valueLi.substring(1, 2);
                                Log.d(TAG, "kaiguanji==" + kaiguanji);
                                if ("2".equals(kaiguanji)) {
                                    mButton_standby.setSelected(false);
                                    isStart = false;
                                } else if ("1".equals(kaiguanji)) {
                                    mButton_standby.setSelected(true);
                                    isStart = true;
                                }

                                // isFighterLight is only stored here; onClick reads it to choose
                                // the fighter light command.
                                String zhaomingdeng = valueHi.substring(0, 1);
                                Log.i(TAG, "zhaomingdeng--" + zhaomingdeng + "----" + valueLi);
                                if (zhaomingdeng.equals("1")) {
                                    isFighterLight = true;
                                } else if (zhaomingdeng.equals("0")) {
                                    isFighterLight = false;
                                }
                                break;
                            case 0xe1:
                                // 0xe1 changes the standby state only for the skate kind, taken
                                // from the first hex digit of the high byte.
                                String kaiji = valueHi.substring(0, 1);
                                Log.i(TAG, "kaiji----------" + kaiji);
                                if (isSkate) {
                                    if (kaiji.equals("0")) {
                                        isStart = false;
                                        mButton_standby.setSelected(false);
                                    } else if (kaiji.equals("1")) {
                                        mButton_standby.setSelected(true);
                                        isStart = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates without attaching; the view lookups happen later in onViewCreated.
        rootview = inflater.inflate(R.layout.fragment_vehicle, container, false);

        return rootview;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run before initEvent, because initEvent attaches listeners to the views
        // initView finds and calls setDefautView, which needs the preferences set there.
        initView();
        initEvent();
    }

    private void initEvent() {
        mImage_bluetooth.setOnClickListener(this);
        mImage_setting.setOnClickListener(this);
        mButton_lights.setOnClickListener(this);
        mButton_standby.setOnClickListener(this);
        mButton_mode.setOnClickListener(this);
        setDefautView();
    }

    private void initView() {
        mImage_bluetooth = (ImageView) rootview.findViewById(R.id.vehicle_bluetooth);
        mImage_setting = (ImageView) rootview.findViewById(R.id.vehicle_setting);
        mImage_speed = (ImageView) rootview.findViewById(R.id.vehicle_speed_pin);
        mImage_battery = (ImageView) rootview.findViewById(R.id.vehicle_battery);
        mText_speed_value = (TextView) rootview.findViewById(R.id.vehicle_speed_value);
        mText_speed_unit = (TextView) rootview.findViewById(R.id.vehicle_speed_unit);
        mText_trip_unit = (TextView) rootview.findViewById(R.id.vehicle_trip_unit);
        mText_trip_value = (TextView) rootview.findViewById(R.id.vehicle_trip_value);
        mText_odo_unit = (TextView) rootview.findViewById(R.id.vehicle_odo_unit);
        mText_odo_value = (TextView) rootview.findViewById(R.id.vehicle_odo_value);
        mButton_lights = (ImageButton) rootview.findViewById(R.id.vehicle_lights);
        mButton_standby = (ImageButton) rootview.findViewById(R.id.vehicle_standby);
        mButton_mode = (ImageButton) rootview.findViewById(R.id.vehicle_mode);
        mText_speed_num = (TextView) rootview.findViewById(R.id.vehicle_speed_num);
        mText_lights = (TextView) rootview.findViewById(R.id.vehicle_lights_tv);
        // Ordered from empty to full; the 0xf1 case picks an entry by battery band.
        batteryIconArray = new int[]{
                R.mipmap.vehicle_battery_0, R.mipmap.vehicle_battery_25,
                R.mipmap.vehicle_battery_50, R.mipmap.vehicle_battery_75,
                R.mipmap.vehicle_battery_100
        };
        preferences = MyApplication.preferences;
        // This unit is replaced in onResume, which re-reads the preference.
        unit_state = preferences.getString("unit_state", "KM");
        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        LastAddress = preferences.getString("LastDeviceAddress", "");
        mConnectedDeviceName = preferences.getString("LastDeviceName", "");
        // Get local Bluetooth adapter
        // If the adapter is null, then Bluetooth is not supported
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity closes and no receiver is registered; onStart and
        // onDestroy check the adapter for this reason.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.no_bt_device, Toast.LENGTH_LONG).show();
            getActivity().finish();
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction("LFBluetootService.ACTION_GATT_CONNECTED");
            filter.addAction("LFBluetootService.ACTION_GATT_DISCONNECTED");
            filter.addAction("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
            filter.addAction("LFBluetootService.ACTION_DATA_AVAILABLE");
            getActivity().registerReceiver(mReceiver, filter);
            // When this returns non-null, onStart skips binding and onActivityResult connects
            // through it directly.
            bleService = LFBluetootService.getInstent();
            // Asks the device for its identifier; the reply arrives in the receiver, which sets
            // the vehicle kind and the speed label.
            bleService.sendString("GETDEVID");
            // Restores the last vehicle kind; with no stored value, the static flags keep whatever
            // they already hold.
            lastVehicle = preferences.getString("lastVehicle", "");
            if (lastVehicle.equals("fighter")) {
                isOffRoad = false;
                isFighter = true;
                isSkate = false;
            } else if (lastVehicle.equals("offroad")) {
                isOffRoad = true;
                isFighter = false;
                isSkate = false;
            } else if (lastVehicle.equals("skate")) {
                isOffRoad = false;
                isFighter = false;
                isSkate = true;
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // Only a successful pick from SearchBluetoothActivity is handled;
                // REQUEST_ENABLE_BT results and cancellations fall through.
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras()
                            .getString(SearchBluetoothActivity.EXTRA_DEVICE_ADDRESS);
                    mConnectedDeviceName = data.getExtras()
                            .getString(SearchBluetoothActivity.EXTRA_DEVICE_NAME);
                    LastAddress = address;
                    // Setting mDevice lets onServiceConnected connect once a new bind completes.
                    mDevice = mBluetoothAdapter.getRemoteDevice(address);

                    // Attempt to connect to the device
                    if (bleService == null) {
                        // When no service is held yet, binding creates it and the connection
                        // callback connects to LastAddress.
                        Intent gattServiceIntent = new Intent(getActivity(), LFBluetootService.class);

                        boolean b = getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                        isBound = true;
                        Log.d(TAG, "onActivityResult bind: " + b);
                    } else {
                        Log.d(TAG, "onActivityResult LFconnecting");
                        bleService.connect(LastAddress);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vehicle_bluetooth:
                if (D) Log.e(TAG, "--show  DiscoverActivity --");
                Intent serverIntent = new Intent(getActivity(), SearchBluetoothActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                break;
            case R.id.vehicle_setting:
                Intent intent_setting = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent_setting);
                break;
            case R.id.vehicle_lights:
                if (D) Log.i(TAG, "isFighter=" + isFighter + "--------" + isFighterLight);
                if (D) Log.i(TAG, "isOffRoad=" + isOffRoad);
                // The fighter and off-road kinds send one command when their light flag is true
                // and another when it is false. Those flags change only through received 0xf7
                // frames, so the choice follows the last reported state.
                if (isFighter) {
                    if (isFighterLight) {
                        bleService.sendHexString("AA3F000ABB");
                    } else {
                        bleService.sendHexString("AA3F0409BB");
                    }
                }
                if (isOffRoad) {
                    if (isLight) {
                        bleService.sendHexString("AA3F000ABB");
                    } else {
                        bleService.sendHexString("AA3F0109BB");
                    }

                }
                // For the skate kind this button opens the remote screen instead of sending a
                // command.
                if (isSkate) {
                    Intent intent1 = new Intent(getActivity(), RemoteActivity.class);
                    startActivity(intent1);
                }
                break;
            case R.id.vehicle_standby:
                //开机
                if (isStart) {
                    // Chooses the command from isStart, which only received 0xf7 and 0xe1 frames
                    // update.
                    bleService.sendHexString("AA0F000CBB");
                } else {
                    bleService.sendHexString("AA0F010BBB");
                }
                break;
            case R.id.vehicle_mode:
                Intent intent_mode = new Intent(getActivity(), ModeSelectActivity.class);
                startActivity(intent_mode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without an adapter initView has already closed the host activity.
        if (mBluetoothAdapter == null) {
            return;
        }
        if (D) Log.e(TAG, (!mBluetoothAdapter.isEnabled()) + " + ON START + " + Build.VERSION.SDK_INT);
        // From Android 6.0, Bluetooth LE scanning needs the location permission granted at
        // runtime; 0x12 is the request code passed along.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e(TAG, "requestPermissions android.permission.ACCESS_COARSE_LOCATION");
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0x12);
            }
        }
        // If Bluetooth is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            // The result comes back with REQUEST_ENABLE_BT, which onActivityResult does not act
            // on.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        // Binds only when no service instance is held; isBound records that onDestroy must unbind.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(getActivity(), LFBluetootService.class);
            boolean b = getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            isBound = true;
            Log.d(TAG, "onActivityResult bind: " + b);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the identifier again each time the screen returns, so the reply can correct the
        // speed label set below for the actual vehicle kind.
        bleService.sendString("GETDEVID");
        unit_state = preferences.getString("unit_state", "Mile");
        // Falls back to Mile when no unit is stored; the label values set here are the off-road
        // ones until an identifier reply arrives.
        if (unit_state.equals("Mile")) {
            num = 0.6213712;
            mText_speed_unit.setText(R.string.vehicle_mph);
            mText_trip_unit.setText(R.string.vehicle_trip_mi);
            mText_odo_unit.setText(R.string.vehicle_odo_mi);
            mText_speed_num.setText("15");
        } else if (unit_state.equals("KM")) {
            num = 1.0;
            mText_speed_unit.setText(R.string.vehicle_km_h);
            mText_trip_unit.setText(R.string.vehicle_trip_km);
            mText_odo_unit.setText(R.string.vehicle_odo_km);
            mText_speed_num.setText("24");
        }
        // Switches the lights button between its remote and light appearance; the fighter kind is
        // not changed here.
        if (isSkate) {
            mButton_lights.setBackgroundResource(R.drawable.selector_remote);
            mText_lights.setText(getString(R.string.remote));
        }
        if (isOffRoad) {
            mButton_lights.setBackgroundResource(R.drawable.selector_lights);
            mText_lights.setText(getString(R.string.vehicle_lights));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView, which only happens with an adapter, and with
        // the binds in onStart and onActivityResult.
        if (mBluetoothAdapter != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        if (isBound) {
            getActivity().unbindService(serviceConnection);
        }
    }

    //初始化状态
    private void setDefautView() {
        // Resets units and every reading to zero; it runs at start through initEvent and again
        // when the connection drops.
        unit_state = preferences.getString("unit_state", "Mile");
        if (unit_state.equals("Mile")) {
            num = 0.6213712;
            mText_speed_unit.setText(R.string.vehicle_mph);
            mText_trip_unit.setText(R.string.vehicle_trip_mi);
            mText_odo_unit.setText(R.string.vehicle_odo_mi);
            mText_speed_num.setText("15");
        } else if (unit_state.equals("KM")) {
            num = 1.0;
            mText_speed_unit.setText(R.string.vehicle_km_h);
            mText_trip_unit.setText(R.string.vehicle_trip_km);
            mText_odo_unit.setText(R.string.vehicle_odo_km);
            mText_speed_num.setText("24");
        }
        // Clears the button highlights only; isLight, isStart and isFighterLight keep their values
        // until the next frames.
        mButton_standby.setSelected(false);
        mButton_lights.setSelected(false);
        mButton_mode.setSelected(false);
        mText_speed_value.setText("0.0");
        mImage_battery.setImageResource(R.mipmap.vehicle_battery_0);
        mText_trip_value.setText("0");
        mText_odo_value.setText("0");
        // Turns the needle back to 0 degrees.
        setSpeedValue(0.0f);
    }

    // Rotates the speed needle to the given angle.
    public void setSpeedValue(float value) {
        // With a single target value, each call animates from the current rotation to the target
        // and replaces the reference to the previous animator.
        indicatorAnimator = ObjectAnimator.ofFloat(mImage_speed, "rotation", value);
        indicatorAnimator.start();
    }
}
