/*
 * Base for one-off location tracking. The constructor inflates a header view whose text shows the
 * positioning mode with a GPS or cell-tower icon. After setTrackingSource copies the points,
 * doTracking draws the line once and posts mTrackingTask to the main handler. That task updates
 * the vehicle marker and reposts itself every 200 ms until mCurrentPosition reaches mTotal, then
 * notifies onTrackingFinish and resets both counters. Map-specific subclasses supply the drawing,
 * markers, camera and address lookup.
 */
package com.telvario.vehicle.handler.nmap.base;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telvario.vehicle.R;
import com.telvario.vehicle.model.GPSPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 即时定位基类
 */
public abstract class TrackingBase extends MapHandlerBase {

    protected GPSPoint mDeviceLocation; // 终端位置

    protected OnTrackingListener mOnTrackingListener; // 即时定位监听

    protected InteractiveListener mInteractiveListener; // 交互监听

    protected List<GPSPoint> mTrackingSource;

    protected int mTotal;

    protected int mCurrentPosition;

    protected View mView;
    protected TextView mLocationType; // 顶部显示请求类型

    /**
     * Defaults to true and is only stored here; subclasses decide how to use it.
     */
    protected boolean mShowCustomInfoWindow = true; // 是否显示自定义标签

    public TrackingBase(Context context) {
        super(context);
        mView = View.inflate(context, R.layout.layout_request_location_type_infomation_view, null);
        mLocationType = (TextView) mView.findViewById(R.id.text_request_location_type);
    }


    /**
     * 设置是否显示自定顶部显示请求类型标签
     */
    public void showCustomInfoWindow(boolean showCustomInfoWindow) {
        mShowCustomInfoWindow = showCustomInfoWindow;
    }

    // ---------------------------- auxiliary methods -------------------------------------

    public void setDeviceLocation(GPSPoint location) {
        mDeviceLocation = location;
    }

    public void setOnTrackingListener(OnTrackingListener onTrackingListener) {
        mOnTrackingListener = onTrackingListener;
    }

    public void setInteractiveListener(InteractiveListener interactiveListener) {
        mInteractiveListener = interactiveListener;
    }


    /**
     * 更新信息提示框消息
     */
    public void showRequestLocationType(GPSPoint point) {

        int position = point.getPosition();

        int sates = point.getSates();

        boolean isGPS = true;

        // Only position 2 with at most three sates shows the cell-tower icon; position 2 with 4
        // sates, or any other position, shows the GPS icon.
        if (position == 2 && sates <= 3) { // 基站
            isGPS = false;
        }

        mLocationType.setText(point.getPositionModeP());
        mLocationType.setCompoundDrawablesWithIntrinsicBounds(isGPS ? R.drawable.z_gps_box_gps : R.drawable.z_gps_box_jizhan, 0, 0, 0);
    }

    public void doTracking() {
        drawPolyLine();
        // post always queues the task rather than running it inline, so onTrackingStart fires
        // before the first marker update. mOnTrackingListener is called without a null check here
        // and in the task, so it must be set before doTracking.
        mHandler.post(mTrackingTask);

        mOnTrackingListener.onTrackingStart();
    }

    public void setTrackingSource(List<GPSPoint> source) {
        // The copy fixes mTotal to the list's size at this moment; a null source throws from the
        // ArrayList constructor.
        this.mTrackingSource = new ArrayList<>(source); // 复制
        this.mTotal = this.mTrackingSource.size();
    }

    protected final Runnable mTrackingTask = new Runnable() {
        public void run() {
            updateLocationMarkerPosition(null);
            // The position is incremented before the check, so with mTotal 3 the marker updates
            // three times and finish fires about 400 ms after the first update. With mTotal 0 or 1
            // it updates once and then finishes.
            mCurrentPosition++;
            if (mCurrentPosition >= mTotal) {
                mOnTrackingListener.onTrackingFinish(); // 即时定位完成
                mCurrentPosition = 0;
                // mTotal is reset along with the position, so calling doTracking again without a
                // new setTrackingSource does one update and finishes.
                mTotal = 0;
                return;
            }
            mHandler.postDelayed(this, 200);
        }
    };


    public interface OnTrackingListener {
        void onTrackingStart();

        void onTrackingFinish();
    }

    public interface InteractiveListener {
        void onFindLocation();

        void onFindLocationError();
    }

    // ----------------------------- abstract method --------------------------------------------

    /**
     * 开始即时监控，通常重写此方法在开始之前需要调用 initLocationMarker();
     */
    public abstract void startInteractive();

    /**
     * 结束即时定位，通常重写此方法用于清除地图上的覆盖物
     */
    public abstract void stopInteractive();

    /**
     * 设置地图加载完毕事件接口
     *
     * @param onMapLoadListener 接口对象
     */
    public abstract void setOnMapLoadListener(Object onMapLoadListener);

    /**
     * 初始化车辆位置标记
     *
     * @param point GPS对象
     */
    public abstract void initLocationMarker(GPSPoint point);

    /**
     * 清除覆盖物
     */
    public abstract void clear();

    /**
     * 用于 即时定位 动画显示轨迹
     */
    protected abstract void drawPolyLine();

    /**
     * 显示基站范围
     *
     * @param point GPS对象
     */
    public abstract void showCellTowerCircle(GPSPoint point);

    /**
     * 更新车辆位置标记
     *
     * @param point GPS对象
     */
    public abstract void updateLocationMarkerPosition(GPSPoint point);

    /**
     * 移动地图到当前位置
     *
     * @param point GPS对象
     */
    public abstract void moveCameraToCurrentPosition(GPSPoint point);

    public abstract void getAddressByGPSPoint(GPSPoint point, OnGetAddressListener listener);

    /**
     * Receives the result of getAddressByGPSPoint.
     */
    public interface OnGetAddressListener {
        void onGetAddress(String address);
    }
}
