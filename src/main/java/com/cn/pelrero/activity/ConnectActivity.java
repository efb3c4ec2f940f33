/*
 * Start screen that lets the user pick a vehicle page by swiping, open the search screen to choose
 * a Bluetooth device, and reconnect to the last saved device. onStart asks for the location
 * permission and for Bluetooth to be on, and binds LFBluetootService. onResume calls ConnectBack,
 * which binds with mDevice set when the saved address is still among the bonded devices. When the
 * binding arrives, onServiceConnected initializes the service and connects to LastAddress if
 * mDevice is set. A device chosen in SearchBluetoothActivity comes back through onActivityResult,
 * which connects at once when the service is already held, and isBound lets onDestroy unbind.
 */
package com.cn.pelrero.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cn.pelrero.Bluetooth.LFBluetootService;
import com.cn.pelrero.Bluetooth.SearchBluetoothActivity;
import com.cn.pelrero.MyApplication;
import com.cn.pelrero.R;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
	private RadioButton mRb_vehicle, mRb_sport, mRb_more;
	private Button mBtn_connect;
	private ViewFlipper viewFlipper;
	private float touchDownX, touchUpX;
	/**
	 * Page shown in the flipper, kept between 1 and 3 by onTouch. It selects the title shown in
	 * mText_num.
	 */
	private int currentIndex = 1;
	private LinearLayout rootview;
	private TextView mText_num;
	private static final String TAG = "ConnectActivity";
	/**
	 * When true, the results of bindService are logged.
	 */
	private static final boolean D = true;
	// Request code
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	// mode
	private boolean isBLE = false;

	private String mConnectedDeviceName;
	private LFBluetootService bleService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Address of the device to connect. It is loaded from preferences under LastDeviceAddress,
	 * defaults to an empty string, and is replaced by the device chosen in the search screen.
	 */
	private String LastAddress;
	private SharedPreferences preferences;
	Intent intent;
	BluetoothDevice mDevice;
	boolean isConnected = false;
	/**
	 * Cleared when a new device is chosen. ConnectBack also retries the saved device while this is
	 * false.
	 */
	private boolean gattDiscovered = false;
	/**
	 * Set on each bindService call, so onDestroy knows it has to unbind.
	 */
	private boolean isBound = false;
	/**
	 * One-shot timer, armed on each connect attempt and cancelled in onStop.
	 */
	Timer checkGattTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
		MyApplication.addActivity(this);
		rootview = (LinearLayout) findViewById(R.id.linearlyout);
		initView();
		initEvent();
	}

	private void initEvent() {
		mRb_vehicle.setOnClickListener(this);
		mRb_sport.setOnClickListener(this);
		mRb_more.setOnClickListener(this);
		mBtn_connect.setOnClickListener(this);
		viewFlipper.setOnTouchListener(this);
		mRb_vehicle.setSelected(true);
	}

	private void initView() {
		mRb_vehicle = (RadioButton) findViewById(R.id.main_bottom_vehicle);
		mRb_sport = (RadioButton) findViewById(R.id.main_bottom_sport);
		mRb_more = (RadioButton) findViewById(R.id.main_bottom_more);
		mBtn_connect = (Button) findViewById(R.id.connect);
		mText_num = (TextView) findViewById(R.id.connect_num);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		preferences = MyApplication.preferences;
		LastAddress = preferences.getString("LastDeviceAddress", "");
		mConnectedDeviceName = preferences.getString("LastDeviceName", "");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.no_bt_device, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// A new intent is built per click. The two bottom tabs open MainActivity with
		// personal_mode 1 or 2 on a cleared top, then close this screen.
		intent = new Intent();
		switch (v.getId()) {
			case R.id.connect:
				Log.e(TAG, "--show  DiscoverActivity --");
				// Launch SearchBluetoothActivity to pick a device
				Intent serverIntent = new Intent(this, SearchBluetoothActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				break;
			case R.id.main_bottom_sport:
				intent.setClass(ConnectActivity.this, MainActivity.class);
				intent.putExtra("personal_mode", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			case R.id.main_bottom_more:
				intent.setClass(ConnectActivity.this, MainActivity.class);
				intent.putExtra("personal_mode", 2);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;

		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true on ACTION_DOWN keeps the gesture's later events, including ACTION_UP,
		// coming to this listener.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getX();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchUpX = event.getX();
			// A move of more than 100 px counts as a swipe. Down at 100 and up at 250 gives 150,
			// so the flipper goes back a page, and down at 250 with up at 100 goes forward.
			// Smaller moves change nothing but still consume the event.
			if (touchUpX - touchDownX > 100) {
				viewFlipper.setInAnimation(AnimationUtils
						.loadAnimation(this, android.R.anim.slide_in_left));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.slide_out_right));
				// Going back stops at page 1, which keeps currentIndex and the flipper's page in
				// step.
				if (currentIndex > 1) {
					currentIndex--;
					viewFlipper.showPrevious();
					if (currentIndex >= 3) {
						mText_num.setText("FreeWheel PRO2");
					} else if (currentIndex == 2) {
						mText_num.setText("FreeWheel+ SKATE");
					} else if (currentIndex <= 1) {
						mText_num.setText("FreeWheel+ OFF ROAD");
					}

				}
			} else if (touchDownX - touchUpX > 100) {
				viewFlipper.setInAnimation(AnimationUtils
						.loadAnimation(this, R.anim.slide_in_right));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_out_left));
				// Going forward stops at page 3.
				if (currentIndex < 3) {
					currentIndex++;
					viewFlipper.showNext();
					if (currentIndex >= 3) {
						mText_num.setText("FreeWheel PRO2");
					} else if (currentIndex == 2) {
						mText_num.setText("FreeWheel+ SKATE");
					} else if (currentIndex <= 1) {
						mText_num.setText("FreeWheel+ OFF ROAD");
					}
				}
			}

			return true;
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG, "" + !mBluetoothAdapter.isEnabled() + " + ON START + " + Build.VERSION.SDK_INT);
		// From API 23 location access is a runtime permission, so it is checked and requested here
		// on each start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.e(TAG, "requestPermissions android.permission.ACCESS_COARSE_LOCATION");
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				ActivityCompat.requestPermissions(ConnectActivity.this,
						new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 18);
		}
		// If BT is not on, request that it be enabled.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		// bleService stays null until onServiceConnected runs, so this binds on the first start.
		// mDevice is still null at that point, because onResume runs later, so the callback only
		// initializes the service.
		if (bleService == null) {
			Intent gattServiceIntent = new Intent(this, LFBluetootService.class);
			boolean res = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
			isBound = true;
			if (D)
				Log.d(TAG, "onActivityResult " + "bind: " + res);
		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		ConnectBack();

	}

	@Override
	protected void onStop() {
		super.onStop();
		stopCheckGattTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binds made in onStart, ConnectBack and onActivityResult.
		if (isBound) {
			unbindService(serviceConnection);
		}
	}


	private void ConnectBack() {
		boolean isPaired = false;
		// Reconnects only when LastAddress has the length of a MAC string and that address is
		// among the bonded devices. With the empty default, nothing happens.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (isValidMacAddress(LastAddress)) {
			// If there are paired devices
			if (pairedDevices.size() > 0) {
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices) {

					String Address = device.getAddress();

					// The last used device is still paired
					if (Address.equals(LastAddress)) {
						isPaired = true;
						break;
					}
				}
			}
		}
		// isConnected starts false and gattDiscovered starts false, so a saved device that is
		// still paired is retried.
		if (isPaired && (!isConnected || gattDiscovered == false)) {
			// GATT support starts at API 18.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (bleService == null) {
					// mDevice is set before binding, so that onServiceConnected connects to
					// LastAddress.
					mDevice = mBluetoothAdapter.getRemoteDevice(LastAddress);
					Intent gattServiceIntent = new Intent(this, LFBluetootService.class);
					boolean res = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
					isBound = true;
					startCheckGattTimer();
					if (D)
						Log.d(TAG, "bind2: " + res);
				}
			}
		}
	}

	/**
	 * Runs once, 20 s after startCheckGattTimer. It moves to the UI thread, where it logs and
	 * reads gattDiscovered.
	 */
	class CheckGattTask extends TimerTask {

		public void run() {
			ConnectActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					Log.d(TAG, "timer task");
					if (gattDiscovered == false) {
					}
				}
			});
		}
	}

	private void startCheckGattTimer() {
		// Cancelling the old timer first leaves only one check pending.
		if (checkGattTimer != null) {
			checkGattTimer.cancel();
			checkGattTimer.purge();
		}
		checkGattTimer = new Timer();
		checkGattTimer.schedule(new CheckGattTask(), 20000);
	}

	private void stopCheckGattTimer() {
		if (checkGattTimer != null) {
			checkGattTimer.cancel();
			checkGattTimer.purge();
			// Nulled so that the next start builds a new Timer, since a cancelled Timer cannot
			// schedule again.
			checkGattTimer = null;
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CONNECT_DEVICE:
				// When SearchBluetoothActivity returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					// Get the device MAC address
					String address = data.getExtras().getString(SearchBluetoothActivity.EXTRA_DEVICE_ADDRESS);
					// Get the device name
					mConnectedDeviceName = data.getExtras().getString(SearchBluetoothActivity.EXTRA_DEVICE_NAME);

					// The chosen device replaces the saved one for this run. gattDiscovered is
					// cleared and the timer restarted before connecting.
					LastAddress = address;
					// Get the BLuetoothDevice object
					mDevice = mBluetoothAdapter.getRemoteDevice(address);
					gattDiscovered = false;
					startCheckGattTimer();
					// With no service yet, binding defers the connect to onServiceConnected, which
					// finds mDevice set. With a service already held, connect is called at once.
					if (bleService == null) {
						Intent gattServiceIntent = new Intent(this, LFBluetootService.class);
						boolean res = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
						isBound = true;
						if (D)
							Log.d(TAG, "onActivityResult " + "bind: " + res);
					} else {
						Log.d(TAG, "onActivityResult " + "LFconnecting");
						bleService.connect(LastAddress);

					}


				}
				break;

		}
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			bleService = ((LFBluetootService.LocalBinder) service).getService();
			// If initialize fails, the screen closes. Otherwise it connects only when a device was
			// picked or found still paired.
			if (!bleService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			} else if (mDevice != null) {
				bleService.connect(LastAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference lets onStart and ConnectBack bind again.
			bleService = null;
		}
	};


	/**
	 * Checks the length only: "AA:BB:CC:DD:EE:FF" has 17 characters and passes, while the empty
	 * default fails.
	 */
	private boolean isValidMacAddress(String Addr) {
		int len = Addr.length();
		Log.i(TAG, "isValidMacAddress = " + Addr);
		if (len == 17) {
			return true;

		} else {
			return false;
		}
	}
}
