/*
 * Tests the device list on the main screen of the seeded user, who owns three devices. The helpers
 * open the list, read the adapter's order as one joined string of serials, and build rows through
 * the adapter. The tests cover order and status icons once statuses have loaded, choosing a
 * device, filtering, and the toast for a failed status request, including when the screen is
 * destroyed while waiting.
 */
package com.telvario.vehicle.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvario.vehicle.AppTestBase;
import com.telvario.vehicle.MainActivity;
import com.telvario.vehicle.R;
import com.telvario.vehicle.adapter.DeviceListAdapter;
import com.telvario.vehicle.util.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeviceListTest extends AppTestBase {

    private MainActivity mMain;
    private ListView mList;
    private DeviceListAdapter mAdapter;

    private void openDeviceList() {
        mMain = loggedIn();
        click(mMain, R.id.devices_list);
        waitFor("device list", () -> mMain.findViewById(R.id.devices_list_view) != null);
        mList = mMain.findViewById(R.id.devices_list_view);
        mAdapter = (DeviceListAdapter) mList.getAdapter();
    }

    /**
     * Joins the serials in adapter order, for example DEVICE_1,DEVICE_2,DEVICE_3, so that the
     * order is compared as one string.
     */
    private String serials() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            sb.append(i > 0 ? "," : "").append(mAdapter.getItem(i).getSerialnumber());
        }
        return sb.toString();
    }

    private View row(int position) {
        // Builds rows straight from the adapter, whatever the ListView has laid out.
        return mAdapter.getView(position, null, mList);
    }

    @Test
    public void listShowsStatusNewestFirstWithTheCurrentDeviceOnTop() {
        openDeviceList();
        // Item 1 getting a connection time is the sign that the status answer has arrived.
        waitFor("status", () -> mAdapter.getItem(1).getLastConnectionTime() > 0);
        assertEquals(DEVICE_1 + "," + DEVICE_2 + "," + DEVICE_3, serials());

        // Choosing position 2 makes DEVICE_3 current; its display name is its serial.
        mList.performItemClick(null, 2, 2);
        assertEquals(DEVICE_3, Common.getCurrentSerialNumber());
        assertEquals(DEVICE_3, Common.getCurrentDisplayName());

        ((TextView) mMain.findViewById(R.id.toolbar_extend)).performClick();
        // A refresh puts the current device first, and the other two follow newest first.
        waitFor("current on top", () -> serials().equals(DEVICE_3 + "," + DEVICE_2 + "," + DEVICE_1));
        // A device with no connection time shows 无 and the placeholder icon.
        assertRow(0, DEVICE_3, "无", R.drawable.device_status_replacehoder);
        assertRow(1, "冷链车02", mAdapter.getItem(1).getLastConnectionTimeFormat(), R.drawable.device_state_sleep);
        assertRow(2, "粤B12345", mAdapter.getItem(2).getLastConnectionTimeFormat(), R.drawable.device_state_online);
        assertEquals(true, row(0).findViewById(R.id.device_list_item_sn).isActivated());
    }

    private void assertRow(int position, String name, String time, int icon) {
        View row = row(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.device_list_item_sn)).getText().toString());
        assertEquals("最后联网时间\n" + time, ((TextView) row.findViewById(R.id.text1)).getText().toString());
        ImageView status = row.findViewById(R.id.device_list_item_status);
        assertEquals(icon, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchFiltersByNameOrSerial() {
        openDeviceList();
        EditText search = mMain.findViewById(R.id.device_list_search);
        search.setText("冷链");
        waitFor("filtered by name", () -> serials().equals(DEVICE_2));
        search.setText("0003");
        waitFor("filtered by serial", () -> serials().equals(DEVICE_3));
        search.setText("");
        waitFor("all again", () -> mAdapter.getCount() == 3);
    }

    @Test
    public void failedStatusRequestShowsItsToast() throws Exception {
        openDeviceList();
        waitFor("status", () -> mAdapter.getItem(1).getLastConnectionTime() > 0);
        // With the session aged on the platform, the refresh is rejected and the failure toast
        // appears.
        platform("__apply", "age 3600");
        ((TextView) mMain.findViewById(R.id.toolbar_extend)).performClick();
        waitForToast("加载设备状态失败，请点击刷新重新加载");

        // The main screen is gone before the answer comes.
        ShadowToast.reset();
        // The outage makes the next status request fail after the screen is destroyed, and the
        // toast must still appear.
        platform("__apply", "outage 1");
        ((TextView) mMain.findViewById(R.id.toolbar_extend)).performClick();
        controller(mMain).pause().stop().destroy();
        waitForToast("加载设备状态失败，请点击刷新重新加载");
    }
}
