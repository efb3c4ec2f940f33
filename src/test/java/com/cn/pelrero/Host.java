package com.cn.pelrero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.os.Looper;

import com.cn.pelrero.Bluetooth.LFBluetootService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Plays what the app's host gives it: the system, which creates LFBluetootService for the screens
 * that bind it, and the vehicle, a GATT peer through Robolectric's Bluetooth shadows.
 */
public class Host {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public final Application app = RuntimeEnvironment.getApplication();
    public final LFBluetootService service = Robolectric.setupService(LFBluetootService.class);
    public final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    public BluetoothGatt gatt;
    private final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(
            LFBluetootService.CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);

    public Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LFBluetootService.class), service.onBind(null));
        shadowOf(device).setName("Vehicle");
    }

    public Host paired() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return this;
    }

    /** The vehicle answers the link that the app opened, and offers its serial characteristic. */
    public void acceptLink() {
        idle();
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService gattService = new BluetoothGattService(LFBluetootService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(serial);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).allowCharacteristicNotification(serial);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
    }

    /** The vehicle sends bytes; its frames are {0xAA, command, high, low, 0, 0xBB}. */
    public void send(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        serial.setValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
        idle();
    }

    public void send(String text) {
        serial.setValue(text.getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
        idle();
    }

    /** The last bytes the app wrote to the vehicle, as hex text. */
    public String written() {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        return bytes == null ? null : com.cn.pelrero.Bluetooth.BytesUtils.BytesToString(bytes);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
