/*
 * Robolectric tests of the device manager screen reached from the main menu: making a device
 * current, renaming it, deleting it, and logging out once no device is left. Each test first calls
 * openManager, which fills the four shared fields, so adapter and row may only run after it.
 * Results are checked in three places: the list adapter, the comma-joined "devices" and
 * "display_names" preferences, and a fresh device query to the platform through updateDevices.
 */
package com.telvario.vehicle.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvario.vehicle.AppTestBase;
import com.telvario.vehicle.MainActivity;
import com.telvario.vehicle.R;
import com.telvario.vehicle.activity.DeviceManagerActivity;
import com.telvario.vehicle.activity.LoginActivity;
import com.telvario.vehicle.adapter.DeviceManageAdapter;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.SPUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DeviceManagerTest extends AppTestBase {

    /**
     * Main screen the manager was started from; kept so a test can query devices again through it
     * or hand it the manager's result.
     */
    private MainActivity mMain;
    /**
     * Intent that started the manager, replayed later to the main screen with receiveResult.
     */
    private Intent mManagerIntent;
    private DeviceManagerActivity mManager;
    private ListView mList;

    /**
     * The default USER reuses the logged-in main screen and any other number logs in afresh with
     * PASSWORD; the wait ensures a current device exists before the manager lists the devices.
     */
    private void openManager(String user) {
        mMain = user.equals(USER) ? loggedIn() : login(user, PASSWORD);
        waitFor("devices", () -> !Common.getCurrentSerialNumber().isEmpty());
        // Menu index 4 is the device manager, the fifth entry in the order MainScreenTest checks.
        openMenu(mMain, 4);
        // peek rather than get leaves the intent queued for openStarted while keeping a reference
        // to it.
        mManagerIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        mManager = openStarted(DeviceManagerActivity.class);
        mList = mManager.findViewById(R.id.device_manage_list_view);
    }

    private DeviceManageAdapter adapter() {
        return (DeviceManageAdapter) mList.getAdapter();
    }

    /**
     * A null convertView makes the adapter inflate a new row from its current data, so each call
     * sees changes made since the previous one.
     */
    private View row(int position) {
        return adapter().getView(position, null, mList);
    }

    @Test
    public void tapMakesADeviceCurrentAndEditRenamesIt() {
        openManager(USER);
        assertEquals(3, adapter().getCount());
        // Position 1 is the second of the three devices, which must become current and show its
        // value as activated.
        mList.performItemClick(null, 1, 1);
        assertEquals(DEVICE_2, Common.getCurrentSerialNumber());
        assertTrue(row(1).findViewById(R.id.node_value).isActivated());

        row(2).findViewById(R.id.node_edit).performClick();
        View dialog = dialog(mManager, "");
        EditText name = dialog.findViewById(R.id.device_edit_displayname_value);
        assertEquals(DEVICE_3, ((EditText) dialog.findViewById(R.id.device_edit_serialnumber_value)).getText().toString());
        assertNameChecks(dialog, R.id.device_edit_displayname_value, R.id.com_telvario_send_btn);
        name.setText("洒水车03");
        dialog.findViewById(R.id.com_telvario_send_btn).performClick();
        waitForToast(string(R.string.hint_display_name_modify_success));
        // The new name shows in the row and replaces only the third entry of the comma-joined
        // names.
        assertEquals("洒水车03", ((TextView) row(2).findViewById(R.id.node_value)).getText().toString());
        assertEquals("粤B12345,冷链车02,洒水车03", SPUtils.getInstance().optString("display_names"));
    }

    @Test
    public void deleteUnbindsTheDeviceFromListPrefsAndPlatform() {
        openManager(USER);
        row(1).findViewById(R.id.node_delete).performClick();
        View dialog = dialog(mManager, "");
        assertEquals("确定删除" + DEVICE_2 + "吗?",
                ((TextView) dialog.findViewById(R.id.device_manage_confirm_delete)).getText().toString());
        dialog.findViewById(R.id.com_telvario_send_btn).performClick();
        waitForToast("删除成功");
        assertEquals(2, adapter().getCount());
        assertEquals(DEVICE_1 + "," + DEVICE_3, SPUtils.getInstance().optString("devices"));

        // Clearing the stored list and querying again shows the deletion reached the platform, not
        // just the local preferences.
        SPUtils.getInstance().putString("devices", "");
        mMain.updateDevices();
        waitFor("devices from the platform", () -> SPUtils.getInstance().optString("devices").equals(DEVICE_1 + "," + DEVICE_3));
    }

    @Test
    public void deleteAndEditCancelledWhileSendingStillReportTheirFailure() throws Exception {
        openManager(USER);
        // From here the platform runs the "outage 1" script, and both requests below are expected
        // to end in their failure toasts.
        platform("__apply", "outage 1");
        row(1).findViewById(R.id.node_delete).performClick();
        View delete = dialog(mManager, "");
        delete.findViewById(R.id.com_telvario_send_btn).performClick();
        delete.findViewById(R.id.com_telvario_cancel_btn).performClick();
        // The dialog is gone before the answer comes, as on any real network.
        mManager.getSupportFragmentManager().executePendingTransactions();
        waitForToast("删除失败");

        row(2).findViewById(R.id.node_edit).performClick();
        View edit = dialog(mManager, "");
        edit.findViewById(R.id.com_telvario_send_btn).performClick();
        edit.findViewById(R.id.com_telvario_cancel_btn).performClick();
        mManager.getSupportFragmentManager().executePendingTransactions();
        waitForToast(string(R.string.hint_display_name_modify_failure));
    }

    @Test
    public void deletingTheLastDeviceLogsOut() {
        // This user has a single device, so row 0 is the last one and its delete button must still
        // be visible.
        openManager("13800000002");
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.node_delete).getVisibility());
        row(0).findViewById(R.id.node_delete).performClick();
        dialog(mManager, "").findViewById(R.id.com_telvario_send_btn).performClick();
        // With the list empty the manager finishes itself with RESULT_OK and clears the stored
        // devices.
        waitFor("manager closed", mManager::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(mManager).getResultCode());
        assertEquals("", SPUtils.getInstance().optString("devices"));

        // Robolectric does not pass results between activities on its own, so the manager's result
        // is fed to the main screen, which must then finish, clear the login flag and start the
        // login screen.
        shadowOf(mMain).receiveResult(mManagerIntent, Activity.RESULT_OK, null);
        assertTrue(mMain.isFinishing());
        assertFalse(SPUtils.getInstance().optBoolean("logined"));
        openStarted(LoginActivity.class);
    }
}
