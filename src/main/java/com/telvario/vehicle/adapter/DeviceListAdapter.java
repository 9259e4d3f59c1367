/*
 * Backs a device list view by holding the displayed list mObjects and, once filtering has started,
 * a full copy in mOriginalValues. After the first filter, addAll, clear and sort act on the full
 * copy, and the view changes only when the next filter result replaces mObjects; before that, they
 * act on the displayed list directly. Each published filter result moves the active device to the
 * top. The adapter itself is the comparator, and it orders devices with the newest connection
 * first.
 */
package com.telvario.vehicle.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvario.vehicle.R;
import com.telvario.vehicle.model.DeviceInfo;
import com.telvario.vehicle.util.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter implements Comparator<DeviceInfo> {
    private static class ViewHolder {
        TextView deviceItemSN;
        TextView text1;
        ImageView deviceItemStatus;
    }

    private List<DeviceInfo> mObjects;
    /**
     * Null until the first filtering pass; once set, it is the source list for every later filter.
     */
    private List<DeviceInfo> mOriginalValues;//mObjects的备份
    private String mActiveDevice;


    public DeviceListAdapter(List<DeviceInfo> objects) {
        this.mObjects = objects;
    }

    public DeviceListAdapter() {
        this(new ArrayList<DeviceInfo>());
    }

    /**
     * There is no notifyDataSetChanged here, so the list view shows the change only after the
     * caller notifies or filters again.
     */
    public void addAll(List<DeviceInfo> objects) {
        if (mOriginalValues != null) {
            mOriginalValues.addAll(objects);
        } else {
            mObjects.addAll(objects);
        }
    }

    public void clear() {
        if (mOriginalValues != null) {
            mOriginalValues.clear();
        } else {
            mObjects.clear();
        }
    }

    public void sort() {
        if (mOriginalValues != null) {//过滤模式
            Collections.sort(mOriginalValues, this);
        } else {
            Collections.sort(mObjects, this);
        }
    }

    /**
     * 查找当前激活设备，然后将他移动到列表首项。
     */
    public void moveActiveDeviceToTop() {
        // Swaps the active device with the first item instead of shifting the rest. For example,
        // [A,B,C,D] with C active: removing C leaves [A,B,D], removing A leaves [B,D], C goes to
        // index 0 and A returns at index 2, giving [C,B,A,D].
        DeviceInfo deviceInfo;
        for (int i = 0, len = mObjects.size(); i < len; i++) {
            deviceInfo = mObjects.get(i);
            if (deviceInfo.getSerialnumber().equals(mActiveDevice)) {
                if (i != 0) {
                    deviceInfo = mObjects.remove(i);
                    DeviceInfo temp = mObjects.remove(0);
                    mObjects.add(0, deviceInfo);
                    mObjects.add(i, temp);

                    // Notifies only when the order actually changed; if no serial number matches,
                    // the list is left as it is.
                    notifyDataSetChanged();
                }

                break;
            }
        }
    }

    public void setActiveDevice(String activeDevice) {
        mActiveDevice = activeDevice;
    }

    public String getActiveDevice() {
        return mActiveDevice;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public DeviceInfo getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                // Initiate our results object
                FilterResults results = new FilterResults();


                if (mOriginalValues == null) {
                    // The first filter snapshots the current list as the full set, so items added
                    // before filtering are kept.
                    mOriginalValues = new ArrayList<>(mObjects);
                }

                List<DeviceInfo> deviceList = new ArrayList<>(mOriginalValues);

                // An empty constraint returns a fresh copy of the full set, so later in-place
                // changes to mObjects, such as the swap in moveActiveDeviceToTop, do not reorder
                // mOriginalValues.
                if (prefix.equals("")) {
                    // if no filter is given return actual array
                    results.values = new ArrayList<>(mOriginalValues);
                    results.count = mOriginalValues.size();
                } else {
                    ArrayList<DeviceInfo> values = new ArrayList<>();
                    DeviceInfo value;
                    int size = deviceList.size();
                    for (int i = 0; i < size; i++) {
                        value = deviceList.get(i);
                        // Matching is a case-sensitive substring test on either the display name
                        // or the serial number.
                        if (value.getDisplayName().contains(prefix)
                                || value.getSerialnumber().contains(prefix)) {
                            values.add(value);
                        }
                    }

                    results.values = values;
                    results.count = values.size();
                }

                return results;

            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Now we have to inform the adapter about the new list filtered
                mObjects = (List<DeviceInfo>) results.values;

                notifyDataSetChanged();

                // Called after the data-change notification, and it notifies again only if it
                // actually moves the active device.
                moveActiveDeviceToTop();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device_list_item, parent, false);

            holder = new ViewHolder();
            holder.deviceItemSN = (TextView) convertView.findViewById(R.id.device_list_item_sn);
            holder.text1 = (TextView) convertView.findViewById(R.id.text1);
            holder.deviceItemStatus = (ImageView) convertView.findViewById(R.id.device_list_item_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceInfo deviceInfo = getItem(position);
        if (deviceInfo.getDisplayName().equals(deviceInfo.getSerialnumber())) {
            holder.deviceItemSN.setText(deviceInfo.getSerialnumber());
        } else {
            holder.deviceItemSN.setText(deviceInfo.getDisplayName());
        }

        String text = "最后联网时间\n";
        // A time of zero or below shows the 无 placeholder instead of a formatted time.
        if (deviceInfo.getLastConnectionTime() > 0) {
            text += deviceInfo.getLastConnectionTimeFormat();
        } else {
            text += "无";
        }
        holder.text1.setText(text);

        // The activated state marks the active device's row. It must be reset in the else branch
        // because recycled views carry over their old state.
        if (mActiveDevice.equals(deviceInfo.getSerialnumber())) {
            holder.deviceItemSN.setActivated(true);
        } else {
            holder.deviceItemSN.setActivated(false);
        }
        holder.deviceItemStatus.setImageResource(Common.getDrawableByDeviceState(deviceInfo.getConnectionState(), deviceInfo.getDeviceState()));
        return convertView;
    }

    @Override
    public int compare(DeviceInfo lhs, DeviceInfo rhs) {
        // Orders by last connection time, newest first: lhs 100 against rhs 200 returns 1, which
        // places the newer rhs first, and equal times return 0.
        return lhs.getLastConnectionTime() < rhs.getLastConnectionTime() ? 1 : (lhs.getLastConnectionTime() == rhs.getLastConnectionTime() ? 0 : -1);
    }
}
