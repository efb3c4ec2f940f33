/*
 * Checks the vehicle-picking screen: horizontal swipes move a ViewFlipper across three vehicle
 * pages and stop at both ends, the connect button leads through the search to a linked vehicle
 * whose address and name are saved, and launching reconnects a saved vehicle only when it is
 * paired and its address is well formed.
 */
package com.cn.pelrero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cn.pelrero.Host;
import com.cn.pelrero.MyApplication;
import com.cn.pelrero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    /**
     * Sends a down and an up at the same instant and the same height, so only the horizontal
     * travel counts; from greater than to is a leftward swipe, which moves to the next page, and
     * the reverse moves back.
     */
    private static void swipe(ConnectActivity activity, float from, float to) {
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
        long now = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 100, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 100, 0));
    }

    private static String name(ConnectActivity activity) {
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
        // Pairs the flipper's page index with the shown name so a failed assertion prints both.
        return flipper.getDisplayedChild() + " " + ((TextView) activity.findViewById(R.id.connect_num)).getText();
    }

    @Test
    public void swipesPageBetweenTheThreeVehiclesAndStopAtTheEnds() {
        ConnectActivity activity = new Host().launch();
        // A 90-pixel swipe leaves page 0 showing while the 200-pixel swipes below turn the page,
        // so the threshold lies between the two.
        swipe(activity, 300, 210);
        assertTrue(name(activity), name(activity).startsWith("0 ") && name(activity).endsWith("OFF ROAD"));
        swipe(activity, 300, 100);
        assertTrue(name(activity), name(activity).startsWith("1 ") && name(activity).endsWith("SKATE"));
        swipe(activity, 300, 100);
        swipe(activity, 300, 100);
        assertTrue(name(activity), name(activity).startsWith("2 ") && name(activity).endsWith("PRO2"));
        swipe(activity, 100, 300);
        assertTrue(name(activity), name(activity).startsWith("1 ") && name(activity).endsWith("SKATE"));
        swipe(activity, 100, 300);
        swipe(activity, 100, 300);
        assertTrue(name(activity), name(activity).startsWith("0 ") && name(activity).endsWith("OFF ROAD"));
    }

    @Test
    public void connectOpensTheSearchAndLinksThePickedVehicle() {
        Host host = new Host();
        ConnectActivity activity = host.launch();
        activity.findViewById(R.id.connect).performClick();
        host.pick(activity);
        host.acceptLink();
        assertEquals(Host.ADDRESS, MyApplication.preferences.getString("LastDeviceAddress", ""));
        assertEquals("Vehicle", MyApplication.preferences.getString("LastDeviceName", ""));
    }

    @Test
    public void resumeReconnectsTheSavedVehicleOnlyWhenPairedWithAValidAddress() {
        Host host = new Host().paired();
        // The saved address has five groups where a Bluetooth address has six, and with it no GATT
        // connection is opened; commit writes synchronously so the launch reads the value.
        host.app.getSharedPreferences("pelrero", 0).edit().putString("LastDeviceAddress", "00:11:22:33:44").commit();
        host.launch();
        assertEquals(0, shadowOf(host.device).getBluetoothGatts().size());

        host.app.getSharedPreferences("pelrero", 0).edit().putString("LastDeviceAddress", Host.ADDRESS).commit();
        host.launch();
        host.acceptLink();
        assertTrue(shadowOf(host.gatt).isConnected());
    }
}
