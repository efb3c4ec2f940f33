/*
 * Robolectric tests that drive the app's screens by clicking views, then check which tab fragment
 * is visible, what text views read, what the preferences hold and what host.written() returns.
 * Each test starts from the shared Host helper, either with host.launch() for the connect screen
 * or with host.linkedMain(tab) for a main screen on a chosen bottom tab. Host.follow moves on to
 * the next screen. shownTab and text read the visible state.
 */
package com.cn.pelrero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cn.pelrero.Host;
import com.cn.pelrero.MyApplication;
import com.cn.pelrero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Host host = new Host();

    /**
     * Joins the simple class names of every fragment that is not hidden, so one visible tab gives
     * exactly its name, e.g. "FragmentSport". Two visible tabs would give both names run together,
     * and no visible tab gives the empty string; either fails the equals checks.
     */
    private static String shownTab(MainActivity main) {
        String shown = "";
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                shown += fragment.getClass().getSimpleName();
            }
        }
        return shown;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void sportAndMoreOpenTheirTabAndTheBarSwitchesTabs() throws Exception {
        ConnectActivity connect = host.launch();
        connect.findViewById(R.id.main_bottom_sport).performClick();
        assertTrue(connect.isFinishing());
        MainActivity main = Host.follow(connect);
        assertEquals("FragmentSport", shownTab(main));
        main.findViewById(R.id.main_bottom_vehicle).performClick();
        // Host.idle runs before shownTab, because a fragment transaction committed by the click
        // takes effect only once the main looper runs it.
        Host.idle();
        assertEquals("FragmentVehicle", shownTab(main));
        assertTrue(main.findViewById(R.id.vehicle_speed_value).isShown());
        main.findViewById(R.id.main_bottom_more).performClick();
        Host.idle();
        assertEquals("FragmentMore", shownTab(main));

        // A second launch checks that the more button opens straight onto its own tab, not only
        // through the bar.
        connect = host.launch();
        connect.findViewById(R.id.main_bottom_more).performClick();
        assertEquals("FragmentMore", shownTab(Host.<MainActivity>follow(connect)));
    }

    @Test
    public void personalModeOtherThanOneOrTwoShowsTheVehicleTab() {
        // Modes 0 and 3 lie on either side of the values 1 and 2, and each builds MainActivity
        // directly with that extra.
        for (int mode : new int[]{0, 3}) {
            Intent intent = new Intent(host.app, MainActivity.class).putExtra("personal_mode", mode);
            assertEquals("FragmentVehicle", shownTab(Robolectric.buildActivity(MainActivity.class, intent).setup().get()));
        }
    }

    @Test
    public void settingsUnitChangesWhatTheDashboardAndRideScreenShow() throws Exception {
        ActivityController<MainActivity> controller = host.linkedMain(R.id.main_bottom_more);
        MainActivity main = controller.get();
        main.findViewById(R.id.more_setting).performClick();
        // Paused here and resumed only after the unit change, so the KM/H checks below show the
        // change appearing on resume.
        controller.pause();
        SettingActivity setting = Host.follow(main);
        assertTrue(((RadioButton) setting.findViewById(R.id.setting_mile)).isChecked());
        setting.findViewById(R.id.setting_km).performClick();
        assertEquals("KM", MyApplication.preferences.getString("unit_state", ""));
        setting.findViewById(R.id.setting_check).performClick();
        assertEquals(CheckInfoActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        controller.resume();
        assertEquals("KM/H", text(main, R.id.vehicle_speed_unit));
        assertEquals("Speed: 0.0 KMH", text(main, R.id.sport_text_speed));
        host.send("imoogoo-doc01");
        // After the string, the byte frame 0xAA, 0xF1, 50, 120, 0, 0xBB is sent, and the speed
        // field is then expected to read 12.0 in the KM unit just chosen.
        host.send(0xAA, 0xF1, 50, 120, 0, 0xBB);
        assertEquals("12.0", text(main, R.id.vehicle_speed_value));

        setting.findViewById(R.id.setting_mile).performClick();
        assertEquals("Mile", MyApplication.preferences.getString("unit_state", ""));
    }

    @Test
    public void modeSelectWritesTheTappedModeToTheVehicle() throws Exception {
        MainActivity main = host.linkedMain(R.id.main_bottom_vehicle).get();
        main.findViewById(R.id.vehicle_mode).performClick();
        ModeSelectActivity modes = Host.follow(main);
        modes.findViewById(R.id.mode_sport).performClick();
        // The written bytes are expected as upper-case hex with no separators: AA 5F 03 06 BB
        // here, and AA 6F 03 07 BB for the remote brake.
        assertEquals("AA5F0306BB", host.written());
        assertTrue(modes.findViewById(R.id.mode_sport).isSelected());
        assertFalse(modes.findViewById(R.id.mode_eco).isSelected());
    }

    @Test
    public void remoteWritesTheTappedButtonToTheVehicle() throws Exception {
        MainActivity main = host.linkedMain(R.id.main_bottom_vehicle).get();
        host.send("imoogoo-doc03");
        main.findViewById(R.id.vehicle_lights).performClick();
        RemoteActivity remote = Host.follow(main);
        remote.findViewById(R.id.remote_brake).performClick();
        assertEquals("AA6F0307BB", host.written());
    }
}
