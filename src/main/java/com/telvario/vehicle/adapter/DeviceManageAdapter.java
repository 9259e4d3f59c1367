/*
 * Renders the device management list, marks the current device and decides for each row whether
 * its delete button is shown. Edit and delete taps are not handled here. Instead, each row's
 * ViewHolder posts a ClickEditBtnEvent or ClickDeleteBtnEvent carrying the row position on the
 * default EventBus.
 */
package com.telvario.vehicle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvario.vehicle.R;
import com.telvario.vehicle.model.DeviceInfo;
import com.telvario.vehicle.model.events.DeviceManager.ClickDeleteBtnEvent;
import com.telvario.vehicle.model.events.DeviceManager.ClickEditBtnEvent;
import com.telvario.vehicle.util.Common;
import com.telvario.vehicle.util.Constants;
import com.telvario.vehicle.util.SPUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 设备管理适配器。
 */
public class DeviceManageAdapter extends ArrayAdapter<DeviceInfo> {

    private static class ViewHolder implements View.OnClickListener {
        TextView mDisplayName;
        TextView mDeleteView;
        TextView mEditView;

        /**
         * The row position carried in posted events; getView rewrites it on every bind because
         * recycled views move between positions.
         */
        private int mPosition;

        public ViewHolder(View itemView, int position) {
            mDeleteView = (TextView) itemView.findViewById(R.id.node_delete);
            mEditView = (TextView) itemView.findViewById(R.id.node_edit);
            mDisplayName = (TextView) itemView.findViewById(R.id.node_value);
            mEditView.setOnClickListener(this);
            mDeleteView.setOnClickListener(this);

            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // Only the edit and delete views have this listener, so any id other than the edit id
            // belongs to the delete view.
            if (v.getId() == R.id.node_edit) {
                EventBus.getDefault().post(new ClickEditBtnEvent(mPosition));
            } else {
                EventBus.getDefault().post(new ClickDeleteBtnEvent(mPosition));
            }
        }
    }

    String mCurrentSerialNumber;
    String mCurrentUserName;

    public DeviceManageAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0);
        // Both values are read once here. setCurrentSerialNumber can change the serial later, but
        // it does not refresh the list.
        mCurrentSerialNumber = Common.getCurrentSerialNumber();
        mCurrentUserName = SPUtils.getInstance().optString(Constants.SP_KEY_USERNAME);
    }

    /**
     * 设置当前设备的 serialNumber。
     */
    public void setCurrentSerialNumber(String serialNumber) {
        this.mCurrentSerialNumber = serialNumber;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) { // 重新创建。
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.layout_icon_node, parent, false);
            holder = new ViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.mPosition = position;// 更新position
        }

        DeviceInfo deviceInfo = getItem(position);

        if (deviceInfo.getSerialnumber().equals(mCurrentSerialNumber)) {
            holder.mDisplayName.setActivated(true);
            // The current device's delete button appears only when it is the sole device and the
            // stored user name differs from one specific value; in every other case it is hidden.
            if (getCount() == 1 && !mCurrentUserName.equals("12300000000")) {
                holder.mDeleteView.setVisibility(View.VISIBLE);
            } else {
                holder.mDeleteView.setVisibility(View.GONE);
            }
        } else {
            holder.mDisplayName.setActivated(false);
            // 该序列号的设备不允许删除
            if (deviceInfo.getSerialnumber().equals("6191911512230713")) {
                holder.mDeleteView.setVisibility(View.GONE);
            } else {
                holder.mDeleteView.setVisibility(View.VISIBLE);
            }
        }

        holder.mDisplayName.setText(deviceInfo.getDisplayName());

        holder.mEditView.setTag(position);
        holder.mDeleteView.setTag(position);
        return convertView;
    }
}
