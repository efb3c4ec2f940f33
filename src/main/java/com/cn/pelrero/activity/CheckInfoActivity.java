/*
 * Shows a self-check screen of up to ten result rows, and sets each row to OK or fault from frames
 * the Bluetooth service broadcasts. onResume sends a hex command through the shared
 * LFBluetootService and fits the rows to the vehicle flags in FragmentVehicle, and onPause sends
 * another. The receiver is registered in onCreate and removed in onDestroy, and it reads each data
 * broadcast in one of two ways. A frame longer than six bytes sets the rows from its bytes when
 * the off-road flag is set. A six-byte frame opening with 0xAA and closing with 0xBB, with command
 * 0xF6, sets the rows from the bits of one byte built from two hex digits.
 */
package com.cn.pelrero.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn.pelrero.Bluetooth.BytesUtils;
import com.cn.pelrero.Bluetooth.LFBluetootService;
import com.cn.pelrero.R;

import java.util.ArrayList;
import java.util.List;

public class CheckInfoActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = "CheckInfoActivity";
	private TextView mText_title;
	private ImageView mImage_back;
	private TextView mText1, mText2, mText3, mText4, mText5, mText6, mText7, mText8, mText9, mText10;
	/**
	 * hexValue, hexList and value are scratch state for the long-frame path and are rebuilt on
	 * each broadcast. hexList is reset before each frame is read.
	 */
	private String hexValue = "";
	private String hexList = "";
	private int value;
	/**
	 * Row of the last fault bit read. It stays -1 until a 0xF6 report with a nonzero field
	 * arrives.
	 */
	private int faultIndex = -1;
	private LFBluetootService lfBluetootService;
	private List<String> zijianList;
	/**
	 * Fault rows of the latest 0xF6 report, cleared before each report is read.
	 */
	private List<Integer> faultList;
	/**
	 * Result rows in display order. Index j is the row that both the long frame and the 0xF6 bits
	 * address, so the order of the adds in initView decides which label each result lands beside.
	 */
	private List<TextView> resultList;
	/** The rows' colour before any fault, which an OK puts back. */
	private ColorStateList okColor;
	private TextView mText_name1;
	private TextView mText_name2;
	private TextView mText_name3;
	private TextView mText_name4;
	private TextView mText_name5;
	private TextView mText_name6;
	private TextView mText_name7;
	private TextView mText_name8;
	private RelativeLayout rl9;
	private View view7;
	private View view8;
	private View view9;
	private View view10;
	private RelativeLayout rl10;
	private RelativeLayout rl8;
	private RelativeLayout rl7;
	private static final int SET_NOTIFICATION_TIME_INTERVAL = 1500;
	private Handler mTimerHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_info);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initView();
		initEvent();
	}

	private void initEvent() {
		mText_title.setText(R.string.self_check_title);
		mImage_back.setOnClickListener(this);
		// Only bond changes and LFBluetootService broadcasts are listened for. The receiver stays
		// registered from here until onDestroy, so frames arriving while the screen is paused
		// still update the rows.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction("LFBluetootService.ACTION_GATT_CONNECTED");
		filter.addAction("LFBluetootService.ACTION_GATT_DISCONNECTED");
		filter.addAction("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("LFBluetootService.ACTION_DATA_AVAILABLE");
		registerReceiver(mReceiver, filter);
	}

	private void initView() {
		mText_title = (TextView) findViewById(R.id.normal_top_bar_title);
		mImage_back = (ImageView) findViewById(R.id.normal_top_bar_back);
		mText1 = (TextView) findViewById(R.id.resul1);
		mText2 = (TextView) findViewById(R.id.resul2);
		mText3 = (TextView) findViewById(R.id.resul3);
		mText4 = (TextView) findViewById(R.id.resul4);
		mText5 = (TextView) findViewById(R.id.resul5);
		mText6 = (TextView) findViewById(R.id.resul6);
		mText7 = (TextView) findViewById(R.id.resul7);
		mText8 = (TextView) findViewById(R.id.resul8);
		mText9 = (TextView) findViewById(R.id.resul9);
		mText10 = (TextView) findViewById(R.id.resul10);
		mText_name1 = (TextView) findViewById(R.id.text_name1);
		mText_name2 = (TextView) findViewById(R.id.text_name2);
		mText_name3 = (TextView) findViewById(R.id.text_name3);
		mText_name4 = (TextView) findViewById(R.id.text_name4);
		mText_name5 = (TextView) findViewById(R.id.text_name5);
		mText_name6 = (TextView) findViewById(R.id.text_name6);
		mText_name7 = (TextView) findViewById(R.id.text_name7);
		mText_name8 = (TextView) findViewById(R.id.text_name8);
		rl7= (RelativeLayout)findViewById(R.id.rl7);
		rl8= (RelativeLayout)findViewById(R.id.rl8);
		rl9 = (RelativeLayout)findViewById(R.id.rl9);
		rl10 = (RelativeLayout) findViewById(R.id.rl10);
		view7= findViewById(R.id.view7);
		view8= findViewById(R.id.view8);
		view9= findViewById(R.id.view9);
		view10= findViewById(R.id.view10);
		resultList = new ArrayList<>();
		resultList.add(mText1);
		resultList.add(mText2);
		resultList.add(mText3);
		resultList.add(mText4);
		resultList.add(mText5);
		resultList.add(mText6);
		resultList.add(mText7);
		resultList.add(mText8);
		resultList.add(mText9);
		resultList.add(mText10);
		// This must be read before any frame can turn a row red. That holds because the receiver
		// is registered afterwards, in initEvent.
		okColor = mText1.getTextColors();
		mTimerHandler = new Handler();
		// Shared service instance, through which the hex commands in onResume and onPause are
		// sent.
		lfBluetootService = LFBluetootService.getInstent();
		zijianList = new ArrayList<>();
		faultList = new ArrayList<>();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.normal_top_bar_back:
				finish();
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent each time the screen comes to the front. onPause sends the counterpart command.
		lfBluetootService.sendHexString("AA8F010ABB");
		// A skate keeps six rows. All ten texts are set to OK, and rows 7 to 10 are hidden
		// together with their dividers.
		if (FragmentVehicle.isSkate){
			for (int i = 0;i<resultList.size();i++){
				resultList.get(i).setText(getString(R.string.ok));
			}
			rl7.setVisibility(View.GONE);
			rl8.setVisibility(View.GONE);
			rl9.setVisibility(View.GONE);
			rl10.setVisibility(View.GONE);
			view7.setVisibility(View.GONE);
			view8.setVisibility(View.GONE);
			view9.setVisibility(View.GONE);
			view10.setVisibility(View.GONE);
		}
		// A fighter keeps eight rows and gets its own labels. Both flags are read on every resume,
		// so a change of vehicle shows when the user next returns to this screen.
		if (FragmentVehicle.isFighter){
			rl9.setVisibility(View.GONE);
			rl10.setVisibility(View.GONE);
			view9.setVisibility(View.GONE);
			view10.setVisibility(View.GONE);
			mText_name1.setText("Rear brake");
			mText_name2.setText("Battery Voltage");
			mText_name3.setText("motor over-temperature");
			mText_name4.setText("Hall Sensor");
			mText_name5.setText("Static Current");
			mText_name6.setText("Communication");
			mText_name7.setText("rolling handle");
			mText_name8.setText("front brake");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		lfBluetootService.sendHexString("AA8F000BBB");
	}

	@SuppressLint("NewApi")
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Bond changes are only logged.
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				switch (state) {
					case BluetoothDevice.BOND_BONDING:
						Log.e(TAG, "BluetoothDevice bonding");

						break;
					case BluetoothDevice.BOND_BONDED:
						Log.e(TAG, "BluetoothDevice bonded");

						break;
					case BluetoothDevice.BOND_NONE:
						// 10
						Log.e(TAG, "BluetoothDevice not bonded");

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
				// The payload travels in the LFBluetootService.EXTRA_DATA extra of the intent.
				byte[] data = intent.getByteArrayExtra("LFBluetootService.EXTRA_DATA");
				String readMessage = BytesUtils.BytesToString(data);
				Log.i("CheckInfoActivity:", readMessage);
				// Long frame: the loop skips byte 0, so parts[j] holds the unpadded hex of
				// data[j+1]. The ten rows therefore read parts[0] to parts[9], which come from
				// data[1] to data[10].
				if (data.length > 6) {
					hexList = "";
					for (int i = 1; i < data.length; i++) {
						value = data[i] & 0xFF;
						hexValue = Integer.toHexString(value);
						Log.d(TAG, "a-------------" + hexValue);
						hexList = hexList + hexValue + ",";
					}
					String[] parts = hexList.split(",");
					if (FragmentVehicle.isOffRoad){
						for (int j = 0; j < 10; j++) {
							Log.d(TAG, parts[j]);
							// Only the last hex digit is tested. Byte 0x10 gives "10" and shows
							// OK, and 0x01 gives "1" and shows fault. A last digit other than 0 or
							// 1, as in 0x05, leaves the row as it was.
							if (parts[j].endsWith("0")) {
								resultList.get(j).setText(getString(R.string.ok));
								resultList.get(j).setTextColor(okColor);
							} else if (parts[j].endsWith("1")) {
								resultList.get(j).setTextColor(Color.RED);
								resultList.get(j).setText(R.string.fault);
							}
						}
					}

				}
				// Short frame: exactly six bytes, framed by 0xAA and 0xBB. data[1] is the command
				// and data[2] and data[3] the value, and data[4] is not read.
				if (data.length == 6 && (data[0] & 0xFF) == 0xAA && (data[5] & 0xFF) == 0xBB) {
					int command = data[1] & 0xFF;
					int valueH = data[2] & 0xFF;
					int valueL = data[3] & 0xFF;

					Log.d(TAG, "command=" + command + "valueH=" + valueH + "valueL=" + valueL);
					String valueHi = Integer.toHexString(valueH);
					// Padding each byte to two digits keeps s at four characters, so the substring
					// below always has its digits.
					if (valueHi.length() < 2) {
						valueHi = "0" + valueHi;
					}
					String valueLi = Integer.toHexString(valueL);
					if (valueLi.length() < 2) {
						valueLi = "0" + valueLi;
					}
					String s = valueHi + valueLi;
					switch (command) {
						case 0xF6:
							// Takes the middle two hex digits of s. With valueH 0x01 and valueL
							// 0x2A, s is "012a" and zijian is "12", which joins the low digit of
							// valueH to the high digit of valueL.
							String zijian = s.substring(1, 3);
							String binary = Integer.toBinaryString(Integer.valueOf(zijian, 16));
							Log.i(TAG, "s1----" + binary);
							Log.i(TAG, "s----" + s);
							Log.i(TAG, "zijian----" + zijian);
							// A zero field sets all ten rows to OK in their first colour.
							if (zijian.equals("00")) {
								for (int i = 0; i < resultList.size(); i++) {
									resultList.get(i).setText(getString(R.string.ok));
									resultList.get(i).setTextColor(okColor);
								}
							} else {
								faultList.clear();
								String[] bits = binary.split("");
								for (int i = 0; i < bits.length; i++) {
									if (bits[i].equals("1")) {
										// faultIndex right-aligns the binary digits across eight
										// rows, so the lowest bit maps to row 7. With one entry
										// per digit, zijian "05" gives "101", and the ones at i 0
										// and i 2 land on rows 5 and 7.
										faultIndex = 8 - bits.length + i;
										// faultList holds this report's fault rows, which stay
										// out of the OK reset below.
										faultList.add(faultIndex);
										resultList.get(faultIndex).setText(getString(R.string.fault));
										resultList.get(faultIndex).setTextColor(Color.RED);
									}
								}
								// zijian is nonzero in this branch, so faultList has at least one
								// entry and the inner loop runs. Rows not in faultList get OK
								// text in their first colour.
								for (int j = 0; j < resultList.size(); j++) {
									for (int k = 0; k < faultList.size(); k++) {
										if (!faultList.contains(j)) {
											resultList.get(j).setText(getString(R.string.ok));
											resultList.get(j).setTextColor(okColor);
										}
									}
								}
							}
							break;
					}
				}
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initEvent.
		unregisterReceiver(mReceiver);
	}
}
