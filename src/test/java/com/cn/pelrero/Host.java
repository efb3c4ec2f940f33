package com.cn.pelrero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cn.pelrero.Bluetooth.LFBluetootService;
import com.cn.pelrero.Bluetooth.SearchBluetoothActivity;
import com.cn.pelrero.activity.ConnectActivity;
import com.cn.pelrero.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /** The app as its launcher starts it. */
    public ConnectActivity launch() {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Opens the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        idle();
        return controller;
    }

    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        return Host.<T>open(from).get();
    }

    /** In the search screen that the given activity opened, the scan finds the vehicle and it is picked. */
    public void pick(Activity from) {
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        SearchBluetoothActivity search = Robolectric.buildActivity(SearchBluetoothActivity.class, request)
                .setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        idle();
        ListView list = search.findViewById(R.id.search_list);
        list.performItemClick(null, 0, 0);
        shadowOf(from).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();
    }

    /** From the app's start: the vehicle picked and linked, then MainActivity on the given tab. */
    public ActivityController<MainActivity> linkedMain(int tab) throws ClassNotFoundException {
        ConnectActivity connect = launch();
        connect.findViewById(R.id.connect).performClick();
        pick(connect);
        acceptLink();
        connect.findViewById(tab == R.id.main_bottom_sport ? tab : R.id.main_bottom_more).performClick();
        ActivityController<MainActivity> main = open(connect);
        main.get().findViewById(tab).performClick();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
