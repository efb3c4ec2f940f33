/*
 * Holds one GATT client link to the vehicle and reports it as broadcasts. connect opens the link,
 * and the callback then runs in a set order: it stores the device in preferences, asks for
 * services and, once the serial service is found, keeps its characteristic in mCharacteristic and
 * turns on notifications. write needs both mBluetoothGatt and mCharacteristic, so a send made
 * before discovery ends or after a disconnect is dropped. Screens reach the service through
 * getInstent, or by binding and using LocalBinder.
 */
package com.cn.pelrero.Bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cn.pelrero.MyApplication;

import java.util.UUID;

/**
 * The link to the vehicle: one GATT connection to its serial characteristic. Link changes and the
 * bytes the vehicle sends are broadcast under the "LFBluetootService.*" actions that the screens
 * register; sendString and sendHexString write to the vehicle.
 */
public class LFBluetootService extends Service {
    private static final String TAG = "LFBluetootService";
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client characteristic configuration descriptor; writing it is what asks the
     * peer to send notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set by onCreate, so once the system has created the service every getInstent call returns
     * that same object.
     */
    private static LFBluetootService instance;
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Null until services are discovered on the current link, and null again after a disconnect;
     * write checks it.
     */
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * The address of the current GATT object, which lets connect reuse that object for the same
     * device.
     */
    private String mBluetoothDeviceAddress;

    public class LocalBinder extends Binder {
        public LFBluetootService getService() {
            return LFBluetootService.this;
        }
    }

    /** The running service; before it starts, an unlinked one whose sends do nothing. */
    public static LFBluetootService getInstent() {
        if (instance == null) {
            instance = new LFBluetootService();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must run before connect, which returns false while no adapter is held; this returns false on
     * a device without Bluetooth.
     */
    public boolean initialize() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // For the same address with a GATT object still held, that object reconnects instead of a
        // new one opening; the result is that of BluetoothGatt.connect.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        // For a different address, the old link is closed first so that its callbacks stop writing
        // into this service's shared fields.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Cleared before the new link, so writes are dropped until this device's services are
        // found.
        mCharacteristic = null;
        // autoConnect is false, so this is a direct attempt whose outcome arrives later in
        // mGattCallback; true here only means the attempt began.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void sendString(String s) {
        write(s.getBytes());
    }

    public void sendHexString(String hex) {
        write(BytesUtils.hexStringToBytes(hex));
    }

    /**
     * Drops the bytes without any sign to the caller until discovery has set mCharacteristic.
     */
    private void write(byte[] bytes) {
        if (mBluetoothGatt == null || mCharacteristic == null) {
            return;
        }
        mCharacteristic.setValue(bytes);
        mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothDevice device = gatt.getDevice();
                MyApplication.preferences.edit().putString("LastDeviceAddress", device.getAddress())
                        .putString("LastDeviceName", device.getName()).apply();
                broadcast("LFBluetootService.ACTION_GATT_CONNECTED");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT object is kept, so a later connect to the same address reuses it.
                mCharacteristic = null;
                broadcast("LFBluetootService.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // Without the serial service no characteristic is set and no SERVICES_DISCOVERED
            // broadcast goes out.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.w(TAG, "no serial service, status " + status);
                return;
            }
            mCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            // Local notification alone is not enough; the peer sends only after the descriptor
            // below holds ENABLE_NOTIFICATION_VALUE.
            gatt.setCharacteristicNotification(mCharacteristic, true);
            BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // Sent even when the characteristic has no configuration descriptor, in which case no
            // notifications were requested.
            broadcast("LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification becomes one broadcast carrying the raw bytes, with no framing or
            // splitting.
            Intent intent = new Intent("LFBluetootService.ACTION_DATA_AVAILABLE");
            intent.putExtra("LFBluetootService.EXTRA_DATA", characteristic.getValue());
            sendBroadcast(intent);
        }
    };
}
