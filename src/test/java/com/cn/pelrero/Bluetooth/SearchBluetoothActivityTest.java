/*
 * Runs the search screen under Robolectric with the vehicle bonded. It then feeds the scan
 * callback the vehicle and one other device, and checks the rows, the result of Back, and that
 * destroying the screen stops the scan.
 */
package com.cn.pelrero.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import com.cn.pelrero.Host;
import com.cn.pelrero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchBluetoothActivityTest {

    @Test
    public void listsPairedAndScannedDevicesOnceStopsTheScanAndBackGivesNoResult() {
        // The vehicle is bonded before setup, so onCreate adds it from the bonded set before the
        // scan starts.
        Host host = new Host().paired();
        ActivityController<SearchBluetoothActivity> controller = Robolectric.buildActivity(SearchBluetoothActivity.class).setup();
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // The vehicle comes again from the scan and addDevice skips it, so only the new address
        // adds a row, for two in all.
        scan.onLeScan(host.device, -40, new byte[0]);
        scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"), -60, new byte[0]);
        Host.idle();
        ListView list = controller.get().findViewById(R.id.search_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the bonded vehicle, shown as name, newline, address.
        assertEquals("Vehicle\n" + Host.ADDRESS, list.getAdapter().getItem(0));

        controller.get().onBackPressed();
        // Back calls finish without setResult, so the code is the default RESULT_CANCELED and
        // there is no intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertNull(shadowOf(controller.get()).getResultIntent());
        controller.destroy();
        // onDestroy's stopLeScan removes the one callback that onCreate registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
