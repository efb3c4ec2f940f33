/*
 * Fills one list from two sources: the bonded set at start, then BLE scan results as they come.
 * Both go through addDevice, which keeps devices and the adapter's rows in the same order, so a
 * tapped position indexes devices directly. The scan runs from onCreate until onDestroy stops it.
 */
package com.cn.pelrero.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.pelrero.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices and those a BLE scan finds. Picking one returns RESULT_OK with its
 * address and name; Back returns with no result.
 */
public class SearchBluetoothActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Parallel to mAdapter's rows: row i shows devices.get(i).
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_bluetooth);
        ((TextView) findViewById(R.id.normal_top_bar_title)).setText(R.string.search_title);
        findViewById(R.id.normal_top_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.search_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded devices are added first, so they fill the top rows before any scan result.
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    private void addDevice(BluetoothDevice device) {
        // A device that is both bonded and scanned, or scanned many times, gets one row, since
        // BluetoothDevice equality goes by address.
        if (!devices.contains(device)) {
            devices.add(device);
            // A device that gave no name has a null name, which shows in the row as "null".
            mAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results may arrive off the main thread, so the list and the adapter are changed
            // only on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device);
                }
            });
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = devices.get(position);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        // The name may be null here too.
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan started in onCreate using the same callback object; without this, results
        // keep arriving for a finished screen.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }
}
