/*
 * Drives the self-check screen the way a rider reaches it, from the dashboard's setting icon
 * through the settings screen, and checks how frames sent over the Host's link mark its rows and
 * how the vehicle id picks which rows and labels show. Host supplies the linked dashboard and the
 * link: send feeds ids or frames in, and written is compared against the hex of what the app sent.
 */
package com.cn.pelrero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cn.pelrero.Host;
import com.cn.pelrero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheckInfoActivityTest {
    private final Host host = new Host();

    /** Dashboard, setting icon, then Self-check. */
    private ActivityController<CheckInfoActivity> openSelfCheck(String vehicleId) throws Exception {
        MainActivity main = host.linkedMain(R.id.main_bottom_vehicle).get();
        host.send(vehicleId);
        main.findViewById(R.id.vehicle_setting).performClick();
        SettingActivity setting = Host.follow(main);
        setting.findViewById(R.id.setting_check).performClick();
        // The click only records the started intent; the self-check activity is built from that
        // intent here, and the idle lets work it posts during start run before any row is read.
        Intent intent = shadowOf(setting).getNextStartedActivity();
        ActivityController<CheckInfoActivity> controller = Robolectric.buildActivity(CheckInfoActivity.class, intent).setup();
        Host.idle();
        return controller;
    }

    private static String row(CheckInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void selfCheckMarksRowsFromTheVehiclesReports() throws Exception {
        ActivityController<CheckInfoActivity> controller = openSelfCheck("imoogoo-doc01");
        CheckInfoActivity activity = controller.get();
        // Opening the screen writes one command to the vehicle and pausing it at the end writes
        // another; both are checked as hex.
        assertEquals("AA8F010ABB", host.written());

        host.send(0xAA, 0xF6, 0x01, 0x2C, 0, 0xBB); // fault bits 10010: rows 4 and 7
        assertEquals("Fault", row(activity, R.id.resul4));
        assertEquals("Fault", row(activity, R.id.resul7));
        assertEquals("OK", row(activity, R.id.resul1));

        // An 11-byte report, unlike the six-byte frame above, resets rows earlier frames marked:
        // row 4, marked Fault by the previous frame, reads OK again.
        host.send(0xAA, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0x10);
        assertEquals("Fault", row(activity, R.id.resul2));
        assertEquals("OK", row(activity, R.id.resul4));
        assertEquals("OK", row(activity, R.id.resul10));
        host.send(0xAA, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x11); // each report is read on its own
        assertEquals("OK", row(activity, R.id.resul2));
        assertEquals("Fault", row(activity, R.id.resul10));

        controller.pause();
        assertEquals("AA8F000BBB", host.written());
        activity.findViewById(R.id.normal_top_bar_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowsAndLabelsFollowTheVehicleType() throws Exception {
        CheckInfoActivity fighter = openSelfCheck("imoogoo-doc02").get();
        assertEquals(View.GONE, fighter.findViewById(R.id.rl9).getVisibility());
        assertEquals(View.VISIBLE, fighter.findViewById(R.id.rl8).getVisibility());
        assertEquals("Rear brake", row(fighter, R.id.text_name1));

        // This screen is built with no intent, so the rows it hides can only come from the id last
        // sent over the link.
        host.send("imoogoo-doc03");
        CheckInfoActivity skate = Robolectric.buildActivity(CheckInfoActivity.class).setup().get();
        assertEquals(View.GONE, skate.findViewById(R.id.rl7).getVisibility());
        assertEquals(View.VISIBLE, skate.findViewById(R.id.resul6).getVisibility());
        assertEquals("OK", row(skate, R.id.resul1));
    }
}
