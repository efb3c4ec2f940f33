/*
 * Checks the dashboard tab against frames sent over the Host's link: six-byte frames marked by
 * 0xAA and 0xBB set speed, battery, trip, odometer and the light and standby states, a disconnect
 * resets them, and the buttons write commands or open screens chosen by the last reported state
 * and the vehicle id. Malformed frames, the battery bands and a phone without Bluetooth are
 * covered too.
 */
package com.cn.pelrero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.cn.pelrero.Host;
import com.cn.pelrero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class FragmentVehicleTest {
    private final Host host = new Host();

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int battery(MainActivity main) {
        // Reads the resource id the battery image's drawable was created from, so each band is
        // identified by its mipmap.
        return shadowOf(((ImageView) main.findViewById(R.id.vehicle_battery)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dashboardShowsTheVehiclesFramesAndResetsOnDisconnect() throws Exception {
        MainActivity main = host.linkedMain(R.id.main_bottom_vehicle).get();
        assertEquals("4745544445564944", host.written()); // GETDEVID
        host.send("imoogoo-doc01");
        assertEquals("15", text(main, R.id.vehicle_speed_num));
        // Byte 2 is the battery level: 50 falls in the 38 to 59 band, hence the 25 image.
        host.send(0xAA, 0xF1, 50, 120, 0, 0xBB); // off-road speed in tenths: 12.0 km/h, in miles
        assertEquals("7.5", text(main, R.id.vehicle_speed_value));
        assertEquals(R.mipmap.vehicle_battery_25, battery(main));
        // Trip and odometer are in tenths of a km too: 123 is 12.3 km, 7.64 miles, shown as 7.6.
        host.send(0xAA, 0xF2, 0x00, 123, 0, 0xBB);
        assertEquals("7.6", text(main, R.id.vehicle_trip_value));
        // 0x0100 is 256, so 25.6 km, 15.9 miles.
        host.send(0xAA, 0xF3, 0x01, 0x00, 0, 0xBB);
        assertEquals("15.9", text(main, R.id.vehicle_odo_value));
        // A state byte of 0x11 selects both the lights and the standby button.
        host.send(0xAA, 0xF7, 0x00, 0x11, 0, 0xBB);
        assertTrue(main.findViewById(R.id.vehicle_lights).isSelected());
        assertTrue(main.findViewById(R.id.vehicle_standby).isSelected());

        // Once the link drops, speed, trip and battery must fall back to their zero values.
        shadowOf(host.gatt).notifyDisconnection(Host.ADDRESS);
        Host.idle();
        assertEquals("0.0", text(main, R.id.vehicle_speed_value));
        assertEquals("0", text(main, R.id.vehicle_trip_value));
        assertEquals(R.mipmap.vehicle_battery_0, battery(main));
    }

    @Test
    public void buttonsSendTheCommandForTheLastReportedState() throws Exception {
        MainActivity main = host.linkedMain(R.id.main_bottom_vehicle).get();
        host.send("imoogoo-doc01");
        host.send(0xAA, 0xF7, 0x00, 0x11, 0, 0xBB);
        // Each click writes one command whose content follows the state last reported, so the same
        // buttons write different frames after the 0x02 report below.
        main.findViewById(R.id.vehicle_lights).performClick();
        assertEquals("AA3F000ABB", host.written());
        main.findViewById(R.id.vehicle_standby).performClick();
        assertEquals("AA0F000CBB", host.written());
        host.send(0xAA, 0xF7, 0x00, 0x02, 0, 0xBB);
        main.findViewById(R.id.vehicle_lights).performClick();
        assertEquals("AA3F0109BB", host.written());
        main.findViewById(R.id.vehicle_standby).performClick();
        assertEquals("AA0F010BBB", host.written());

        main.findViewById(R.id.vehicle_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.vehicle_mode).performClick();
        assertEquals(ModeSelectActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // With this id the lights button is relabelled Remote and opens the remote screen.
        host.send("imoogoo-doc03");
        assertEquals("Remote", text(main, R.id.vehicle_lights_tv));
        main.findViewById(R.id.vehicle_lights).performClick();
        assertEquals(RemoteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.vehicle_bluetooth).performClick();
        // The Bluetooth search is started for a result and is checked by its class name as a
        // string.
        assertEquals("com.cn.pelrero.Bluetooth.SearchBluetoothActivity",
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void framesThatAreNotSixBytesOrLackTheMarkersAreIgnored() throws Exception {
        MainActivity main = host.linkedMain(R.id.main_bottom_vehicle).get();
        host.send("imoogoo-doc01");
        // Wrong start marker, wrong end marker, five bytes and seven bytes: none of these may
        // change the speed or the battery.
        host.send(0xAB, 0xF1, 50, 120, 0, 0xBB);
        host.send(0xAA, 0xF1, 50, 120, 0, 0xBC);
        host.send(0xAA, 0xF1, 50, 120, 0xBB);
        host.send(0xAA, 0xF1, 50, 120, 0, 0, 0xBB);
        assertEquals("0.0", text(main, R.id.vehicle_speed_value));
        assertEquals(R.mipmap.vehicle_battery_0, battery(main));
    }

    @Test
    public void batteryBandsSplitAt38_60_70_100AndClampAbove100() throws Exception {
        MainActivity main = host.linkedMain(R.id.main_bottom_vehicle).get();
        // Each pair gives a level and the image expected for it, taking both sides of every band
        // edge, and 200 shows that levels above 100 stay at the full image.
        int[][] bands = {{37, R.mipmap.vehicle_battery_0}, {38, R.mipmap.vehicle_battery_25},
                {59, R.mipmap.vehicle_battery_25}, {60, R.mipmap.vehicle_battery_50},
                {69, R.mipmap.vehicle_battery_50}, {70, R.mipmap.vehicle_battery_75},
                {99, R.mipmap.vehicle_battery_75}, {100, R.mipmap.vehicle_battery_100},
                {200, R.mipmap.vehicle_battery_100}};
        for (int[] band : bands) {
            host.send(0xAA, 0xF1, band[0], 0, 0, 0xBB);
            assertEquals("battery " + band[0], band[1], battery(main));
        }
    }

    @Test
    public void withoutBluetoothTheDashboardClosesWithoutACrash() {
        // With Bluetooth reported unsupported the dashboard must finish itself during create and
        // start, and stop and destroy must still run without throwing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        assertTrue(main.get().isFinishing());
        main.stop().destroy();
    }
}
