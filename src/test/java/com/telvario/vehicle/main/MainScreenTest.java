/*
 * Robolectric tests of the main screen after login: the header texts, the tab bar and logout
 * toggle, the seven home menu entries, the current-device rule in Common.handlerDeviceList, and
 * renaming the current device. Most tests start from loggedIn, whose account holds DEVICE_1,
 * DEVICE_2 and DEVICE_3, the first named 粤B12345 and the second 冷链车02. State is checked on screen
 * and in SPUtils, where serials and names are kept as two comma-joined lists in the same order.
 */
package com.telvario.vehicle.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvario.vehicle.AppTestBase;
import com.telvario.vehicle.MainActivity;
import com.telvario.vehicle.R;
import com.telvario.vehicle.activity.AboutActivity;
import com.telvario.vehicle.activity.DeviceManagerActivity;
import com.telvario.vehicle.activity.InteractiveActivity;
import com.telvario.vehicle.activity.MapChoiceActivity;
import com.telvario.vehicle.activity.MonitoringActivity;
import com.telvario.vehicle.activity.PlaybackSettingActivity;
import com.telvario.vehicle.activity.RealTimeTrackingActivity;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.SPUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    @Test
    public void headerShowsTheUserAndTheCurrentDevice() {
        MainActivity main = loggedIn();
        assertEquals(string(R.string.hint_sim_number, USER), text(main, R.id.main_sim_number));
        assertEquals(string(R.string.hint_device_number, DEVICE_1), text(main, R.id.main_device_number));
        assertEquals(string(R.string.hint_display_name) + " 粤B12345", text(main, R.id.main_display_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_modify_display_name).getVisibility());
        assertEquals(DEVICE_1 + "," + DEVICE_2 + "," + DEVICE_3, SPUtils.getInstance().optString("devices"));
        // The third entry is DEVICE_3's serial number itself, so both lists keep the same length
        // and order.
        assertEquals("粤B12345,冷链车02," + DEVICE_3, SPUtils.getInstance().optString("display_names"));
    }

    @Test
    public void tabBarSwitchesBetweenHomeAndDevicesAndTheMenuButtonTogglesLogout() {
        MainActivity main = loggedIn();
        View header = main.findViewById(R.id.main_header);
        View grid = main.findViewById(R.id.home_fragment_grid_view);
        // The device list view exists only after the switch, so the test waits for it before
        // checking that the header is gone and the home grid hidden.
        click(main, R.id.devices_list);
        waitFor("device list", () -> main.findViewById(R.id.devices_list_view) != null);
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(string(R.string.view_text_device_choose), text(main, R.id.toolbar_title));
        assertFalse(grid.isShown());

        click(main, R.id.home);
        // Idling the main looper runs the work posted by the tab switch before the visibilities
        // are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(grid.isShown());
        assertFalse(main.findViewById(R.id.devices_list_view).isShown());

        View logout = main.findViewById(R.id.main_logout);
        // The menu button toggles the logout view: the first press shows it, the second hides it
        // again.
        click(main, R.id.main_header_menu_btn);
        assertEquals(View.VISIBLE, logout.getVisibility());
        click(main, R.id.main_header_menu_btn);
        assertEquals(View.GONE, logout.getVisibility());
    }

    @Test
    public void homeMenuOpensItsSevenScreens() {
        MainActivity main = loggedIn();
        Class<?>[] screens = {RealTimeTrackingActivity.class, PlaybackSettingActivity.class,
                MapChoiceActivity.class, MonitoringActivity.class, DeviceManagerActivity.class,
                InteractiveActivity.class, AboutActivity.class};
        // getNextStartedActivity removes each intent as it reads it, so every pass sees only the
        // screen its own index opened, index i matching screens[i].
        for (int i = 0; i < screens.length; i++) {
            openMenu(main, i);
            assertEquals(screens[i].getName(), shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void deviceListKeepsTheCurrentDeviceWhileListedElseTakesTheFirst() throws Exception {
        // Two devices, A and B; the stored current serial decides which one becomes current.
        JSONArray devices = new JSONArray("[{\"SerialNumber\":\"A\",\"DisplayName\":\"a\"},"
                + "{\"SerialNumber\":\"B\",\"DisplayName\":\"b\"}]");
        SPUtils prefs = SPUtils.getInstance();
        // B is listed, so it stays current and its name b comes from the same entry.
        prefs.putString("current_device_serialnumber", "B");
        Common.handlerDeviceList(devices);
        assertEquals("B", Common.getCurrentSerialNumber());
        assertEquals("b", Common.getCurrentDisplayName());
        assertEquals("A,B", prefs.optString("devices"));
        assertEquals("a,b", prefs.optString("display_names"));

        // C is not listed, so the first entry, A with name a, becomes current instead.
        prefs.putString("current_device_serialnumber", "C");
        Common.handlerDeviceList(devices);
        assertEquals("A", Common.getCurrentSerialNumber());
        assertEquals("a", Common.getCurrentDisplayName());
    }

    @Test
    public void renamingTheCurrentDeviceChecksTheNameAndUpdatesHeaderAndPlatform() {
        MainActivity main = loggedIn();
        click(main, R.id.main_modify_display_name);
        // The rename dialog is found by its fragment tag and opens filled with the current name.
        View dialog = dialog(main, "UpdateDisplayName");
        EditText name = dialog.findViewById(R.id.modify_display_name_value);
        assertEquals("粤B12345", name.getText().toString());

        assertNameChecks(dialog, R.id.modify_display_name_value, R.id.modify_ok_btn);
        name.setText("渣土车01");
        dialog.findViewById(R.id.modify_ok_btn).performClick();
        waitForToast(string(R.string.hint_display_name_modify_success));
        assertEquals(string(R.string.hint_display_name) + " 渣土车01", text(main, R.id.main_display_name));
        // Only the first name changes, because DEVICE_1 is the current device.
        assertEquals("渣土车01,冷链车02," + DEVICE_3, SPUtils.getInstance().optString("display_names"));

        // The platform keeps it: the next device query brings the same name back.
        SPUtils.getInstance().putString("display_names", "");
        main.updateDevices();
        waitFor("devices again", () -> SPUtils.getInstance().optString("display_names").startsWith("渣土车01,"));
    }

    @Test
    public void renameRefusedByThePlatformShowsTheFailure() throws Exception {
        MainActivity main = loggedIn();
        click(main, R.id.main_modify_display_name);
        View dialog = dialog(main, "UpdateDisplayName");
        // From here the platform runs the "age 3600" script, after which the rename is expected to
        // be refused and the stored name kept.
        platform("__apply", "age 3600");
        ((EditText) dialog.findViewById(R.id.modify_display_name_value)).setText("渣土车01");
        dialog.findViewById(R.id.modify_ok_btn).performClick();
        waitForToast(string(R.string.hint_display_name_modify_failure));
        assertEquals("粤B12345", Common.getCurrentDisplayName());

        // Cancelled while the next try is on its way: the answer finds the dialog gone.
        ShadowToast.reset();
        // With the toast log reset just above, the wait below can pass only on a new failure toast
        // from this second send.
        dialog.findViewById(R.id.modify_ok_btn).performClick();
        dialog.findViewById(R.id.modify_cancel_btn).performClick();
        // Running the pending transactions removes the dialog now, so the reply arrives after it
        // is detached.
        main.getSupportFragmentManager().executePendingTransactions();
        waitForToast(string(R.string.hint_display_name_modify_failure));
    }

    /**
     * Reads a TextView's text by id; a missing id gives NullPointerException and a non-TextView
     * gives ClassCastException.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
