/*
 * A searchable list of the user's devices, built from comma-separated serial numbers and display
 * names kept in SPUtils, with live status fetched from the server. onCreate reads the serial list
 * and onViewCreated fills the adapter. onResume, and becoming visible again, call
 * updateFragmentState, which acts only while the host's current tab is the device list. It reloads
 * the list if a change flag is set, requests device status and wires the toolbar refresh button.
 * mRequesting blocks overlapping refreshes and lets onHiddenChanged cancel the pending request.
 * Tapping a row makes that device current by writing its serial number and name to SPUtils.
 */
package com.telvario.vehicle.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvario.vehicle.MainActivity;
import com.telvario.vehicle.R;
import com.telvario.vehicle.VehicleApplication;
import com.telvario.vehicle.adapter.DeviceListAdapter;
import com.telvario.vehicle.base.BaseFragment;
import com.telvario.vehicle.model.DeviceInfo;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.DataUtil;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.SPUtils;
import com.telvario.vehicle.util.Utils;
import com.telvario.vehicle.util.VolleyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListFragment extends BaseFragment implements TextWatcher, AdapterView.OnItemClickListener {
    private static final String TAG = "DeviceListFragment";
    /**
     * Comma-separated serial numbers, for example "A1,B2". The string is sent unchanged as
     * ListSerialNumber and split in fillAdapter.
     */
    private String mSerialnumberArray;
    private DeviceListAdapter mAdapter;
    /**
     * True from refreshDeviceState until either status callback runs, or until the fragment is
     * hidden.
     */
    private boolean mRequesting;


    public static DeviceListFragment getInstance() {
        return new DeviceListFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        ListView lv = (ListView) view.findViewById(R.id.devices_list_view);
        mAdapter = new DeviceListAdapter();
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        EditText searchView = (EditText) view.findViewById(R.id.device_list_search);
        searchView.addTextChangedListener(this);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the view exists. Afterwards it is reloaded only through
        // updateSerialnumberArray, when a deleted or updated flag is found.
        mSerialnumberArray = SPUtils.getInstance().optString(Constants.SP_KEY_DEVICES);
        Log.d(TAG, mSerialnumberArray);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillAdapter();
    }

    private void fillAdapter() {
        // The adapter is cleared first, so a rebuild after a change flag replaces the rows instead
        // of appending to them.
        mAdapter.clear();
        // "A1,B2" splits to two serials, and trailing empty pieces are dropped. An empty stored
        // string splits to one empty element, so one row with a blank serial is built.
        String[] serialnumbers = mSerialnumberArray.split(",");
        String[] displayNames = SPUtils.getInstance().optString(Constants.SP_KEY_DISPLAY_NAMES).split(",");
        // The loop below reads displayNames[i] for every serial, so the array returned here must
        // be at least as long as serialnumbers.
        displayNames = Utils.checkDataAccess(serialnumbers, displayNames);
        List<DeviceInfo> list = new ArrayList<>(serialnumbers.length);
        for (int i = 0; i < serialnumbers.length; i++) {
            DeviceInfo deviceInfo = new DeviceInfo(displayNames[i], serialnumbers[i]);
            list.add(deviceInfo);
        }
        mAdapter.addAll(list);
        // The active device comes from Common, not from the list order. It is marked and then
        // moved to the top.
        mAdapter.setActiveDevice(Common.getCurrentSerialNumber());
        mAdapter.moveActiveDeviceToTop();
    }

    private void refreshDeviceState() {
        // The flag is set before the request goes out, so a refresh tap while it is in flight is
        // ignored.
        setRequesting(true);
        getDeviceStatus();
    }

    private void getDeviceStatus() {
        Map<String, String> deviceStatusParams = Common.getCommonRequestParamsMap();
        // Every device is queried in one request, using the whole comma-separated string.
        deviceStatusParams.put("ListSerialNumber", mSerialnumberArray);
        Log.d(TAG, deviceStatusParams.toString());
        VolleyUtil.stringRequest("https://tracker-service.example/WebApi/GPSData/GetLastStatusData", deviceStatusParams, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                Log.d(TAG, s);
                setRequesting(false);
                // A status reply is expected as an array. An empty array leads to parsing the same
                // text as an object, and a toast appears only when DataUtil.checkData does not
                // report VALID. So an empty but valid reply leaves the rows unchanged without any
                // message.
                JSONArray array = JSONUtil.string2JSONArray(s);
                if (array.length() > 0) {
                    updateItems(array);
                } else {
                    JSONObject obj = JSONUtil.string2JSONObject(s);
                    if (DataUtil.checkData(obj) != DataUtil.VALID) {
                        Toast.makeText(VehicleApplication.getInstance(), "加载设备状态失败，请点击刷新重新加载", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                setRequesting(false);
                Toast.makeText(VehicleApplication.getInstance(), "加载设备状态失败，请点击刷新重新加载", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setRequesting(boolean requesting) {
        mRequesting = requesting;
    }

    /**
     * Each status entry is matched by serial number to the first adapter row with the same serial,
     * and that row's three state fields are overwritten. Entries whose serial is not in the
     * adapter are skipped. The cost is entries × rows comparisons.
     */
    private void updateItems(JSONArray array) {
        int jsonArrayLen = array.length();
        for (int i = 0; i < jsonArrayLen; i++) {
            JSONObject data = array.optJSONObject(i);
            String serialnumber = data.optString("SerialNumber");
            int len = mAdapter.getCount();
            for (int j = 0; j < len; j++) {
                if (serialnumber.equals(mAdapter.getItem(j).getSerialnumber())) {
                    DeviceInfo info = mAdapter.getItem(j);
                    info.setConnectionState(data.optInt("ConnStatus"));
                    info.setDeviceState(data.optInt("SleepStatus"));
                    info.setLastConnectionTime(data.optInt("ConnTime"));
                    break;
                }
            }
        }
        // Sorting happens first and the move-to-top call comes last, the same order that
        // fillAdapter ends with.
        mAdapter.sort();
        mAdapter.notifyDataSetChanged();
        mAdapter.moveActiveDeviceToTop();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFragmentState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateFragmentState();
        } else {
            // Hiding the fragment mid-request clears the flag and asks the application to cancel
            // its pending requests. The next visible refresh is therefore not blocked by a stale
            // true value.
            if (mRequesting) {
                mRequesting = false;
                VehicleApplication.getInstance().cancelPendingRequests();
            }
        }
    }

    private void updateFragmentState() {
        // The host must be MainActivity, since its public fields are read. onResume also runs when
        // another tab is current, so the work is limited to the devices_list tab.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.mCurrentActiveId == R.id.devices_list) {
            checkDeviceList();
            refreshDeviceState();
            mainActivity.mToolbarTitle.setText(R.string.view_text_device_choose);
            mainActivity.mToolbarExtend.setTextColor(Color.BLUE);
            mainActivity.mToolbarExtend.setText(R.string.view_text_refresh);
            // The toolbar view belongs to the activity, and each call replaces its click listener
            // with this one. A click while a request is pending does nothing.
            mainActivity.mToolbarExtend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mRequesting)
                        refreshDeviceState();
                }
            });
            mainActivity.showToolbar();
        }
    }

    private void updateSerialnumberArray() {
        mSerialnumberArray = SPUtils.getInstance().optString(Constants.SP_KEY_DEVICES);
    }

    private void checkDeviceList() {
        // The flags are checked in priority order, and only the first one found set is handled and
        // reset per call; any others stay set for a later call. Deleted and updated reload the
        // serial list before rebuilding. A display-name or info change rebuilds from the current
        // serials, and fillAdapter rereads the names. With no flag set, only the active-device
        // highlight is resynced, without a rebuild.
        if (SPUtils.getInstance().optBoolean(Constants.SP_KEY_DEVICE_DELETED)) {
            Log.d(TAG, "device deleted");
            updateSerialnumberArray();
            fillAdapter();
            SPUtils.getInstance().putBoolean(Constants.SP_KEY_DEVICE_DELETED, false);
        } else if (SPUtils.getInstance().optBoolean(Constants.SP_KEY_DEVICE_UPDATED)) {
            Log.d(TAG, "device updated");
            updateSerialnumberArray();
            fillAdapter();
            SPUtils.getInstance().putBoolean(Constants.SP_KEY_DEVICE_UPDATED, false);
        } else if (SPUtils.getInstance().optBoolean(Constants.SP_KEY_DISPLAY_NAME_UPDATED)) {
            Log.d(TAG, "device display name modify");
            fillAdapter();
            SPUtils.getInstance().putBoolean(Constants.SP_KEY_DISPLAY_NAME_UPDATED, false);
        } else if (SPUtils.getInstance().optBoolean(Constants.SP_KEY_MODIFY_DEVICE_INFO)) {
            Log.d(TAG, "device device info modify");
            fillAdapter();
            SPUtils.getInstance().putBoolean(Constants.SP_KEY_MODIFY_DEVICE_INFO, false);
        } else if (!Common.getCurrentSerialNumber().equals(mAdapter.getActiveDevice())) {
            Log.d(TAG, "current serialnumber not equals adapter.activeDevice");
            mAdapter.setActiveDevice(Common.getCurrentSerialNumber());
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The filter runs after every edit. The other two watcher callbacks are left empty.
        mAdapter.getFilter().filter(editable);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's current items, so a filtered list still maps the tap to
        // the row shown.
        DeviceInfo item = mAdapter.getItem(position);
        mAdapter.setActiveDevice(item.getSerialnumber());
        SPUtils.getInstance().putString(Constants.SP_KEY_CURRENT_DEVICE, item.getSerialnumber());
        SPUtils.getInstance().putString(Constants.SP_KEY_CURRENT_DISPLAY_NAME, item.getDisplayName());
        // Switching devices stores an empty string under SP_KEY_APP_MENUS, alongside the new
        // current serial number and name.
        SPUtils.getInstance().putString(Constants.SP_KEY_APP_MENUS, "");
        mAdapter.notifyDataSetChanged();
    }
}
