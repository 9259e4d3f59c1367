/*
 * Lists the account's devices from preferences, lets the user pick the current one, and handles
 * edit and delete requests that arrive over EventBus. A click event on a row button carries its
 * adapter position. This activity opens a dialog fragment for that position, and the matching
 * success event comes back here to patch or remove the same adapter item. Positions are indexes
 * into the adapter, so they only point at the intended row while the list is unchanged between the
 * click and the result. Registering in onCreate and unregistering in onDestroy limits event
 * delivery to the activity's lifetime.
 */
package com.telvario.vehicle.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telvario.vehicle.R;
import com.telvario.vehicle.adapter.DeviceManageAdapter;
import com.telvario.vehicle.base.BaseActivity;
import com.telvario.vehicle.fragment.DeleteDeviceFragment;
import com.telvario.vehicle.fragment.UpdateDeviceInfoFragment;
import com.telvario.vehicle.model.DeviceInfo;
import com.telvario.vehicle.model.events.DeviceManager.ClickDeleteBtnEvent;
import com.telvario.vehicle.model.events.DeviceManager.ClickEditBtnEvent;
import com.telvario.vehicle.model.events.DeviceManager.DeleteDeviceEvent;
import com.telvario.vehicle.model.events.DeviceManager.UpdateDeviceInfoEvent;
import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.SPUtils;
import com.telvario.vehicle.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DeviceManagerActivity extends BaseActivity {

    private DeviceManageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setToolbarTitle(R.string.activity_title_devices_manager);
        init();
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_device_manager;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    private void init() {
        // Devices and display names are stored as comma-separated strings, and the array from
        // checkDataAccess is indexed with the same i as devices, so it must have at least as many
        // entries. An empty stored device string splits into one empty element, giving one row
        // with an empty serial.
        String[] devices = SPUtils.getInstance().optString(Constants.SP_KEY_DEVICES).split(",");
        String displayNames = SPUtils.getInstance().optString(Constants.SP_KEY_DISPLAY_NAMES);
        String[] displayNamesArr = Utils.checkDataAccess(devices, displayNames.split(","));
        List<DeviceInfo> nodes = new ArrayList<>();
        for (int i = 0; i < devices.length; i++) {
            DeviceInfo node = new DeviceInfo(displayNamesArr[i], devices[i]);
            nodes.add(node);
        }

        mAdapter = new DeviceManageAdapter(this);
        mAdapter.addAll(nodes);

        ListView deviceList = (ListView) findViewById(R.id.device_manage_list_view);
        deviceList.setAdapter(mAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceInfo deviceInfo = mAdapter.getItem(position);
                // Makes the tapped row the current device and resets the stored app menus to an
                // empty string. It then hands the new serial to the adapter and refreshes the
                // list.
                SPUtils.getInstance().putString(Constants.SP_KEY_CURRENT_DEVICE, deviceInfo.getSerialnumber());
                SPUtils.getInstance().putString(Constants.SP_KEY_CURRENT_DISPLAY_NAME, deviceInfo.getDisplayName());
                SPUtils.getInstance().putString(Constants.SP_KEY_APP_MENUS, "");
                mAdapter.setCurrentSerialNumber(deviceInfo.getSerialnumber());
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Subscribe
    public void onUpdateSuccessEvent(UpdateDeviceInfoEvent event) {
        // The existing item is changed in place rather than replaced, so notifyDataSetChanged is
        // enough to redraw the row.
        DeviceInfo deviceInfo = mAdapter.getItem(event.position);
        deviceInfo.setSerialnumber(event.serialNumber);
        deviceInfo.setDisplayName(event.displayName);
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onDeleteSuccessEvent(DeleteDeviceEvent event) {
        // Removes the item at the event's position, then lets the remaining count decide whether
        // this screen stays open.
        mAdapter.remove(mAdapter.getItem(event.position));
        finishIfNoDevice();
    }

    @Subscribe
    public void onClickDeleteBtnEvent(ClickDeleteBtnEvent event) {
        DeviceInfo deviceInfo = mAdapter.getItem(event.position);
        DeleteDeviceFragment fragment = DeleteDeviceFragment.newInstance(event.position, deviceInfo.getSerialnumber());
        fragment.show(getSupportFragmentManager(), "");
    }

    @Subscribe
    public void onClickEditBtnEvent(ClickEditBtnEvent event) {
        DeviceInfo deviceInfo = mAdapter.getItem(event.position);
        UpdateDeviceInfoFragment fragment = UpdateDeviceInfoFragment.newInstance(
                deviceInfo.getSim(), deviceInfo.getDisplayName(),
                deviceInfo.getSerialnumber(), event.position);
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * With zero devices left, shows a long toast saying the account has no devices, finishes with
     * RESULT_OK and never sets the deleted flag. Otherwise it stores the device-deleted flag as
     * true and shows a short success toast.
     */
    void finishIfNoDevice() {
        if (mAdapter.getCount() == 0) {
            Toast.makeText(this, "帐号内没有设备，即将退出帐号。", Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        } else {
            SPUtils.getInstance().putBoolean(Constants.SP_KEY_DEVICE_DELETED, true);
            Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
        }
    }
}
