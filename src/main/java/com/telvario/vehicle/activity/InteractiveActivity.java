/*
 * Runs an interactive vehicle search on a map. Once either map SDK finishes loading, it fetches
 * the device's last track point, shows it through mTrackingBase, and resolves its address, while
 * InteractiveListener reports whether the current location was found. From onResume until onPause,
 * a Runnable on mMainHandler re-fetches the last point every 20 seconds and moves the device
 * marker. One progress dialog is shared by the first request and the listener, and each turns it
 * into a result or error dialog in place. onPause, an empty reply, a failed request and a failed
 * location lookup all end polling through stop.
 */
package com.telvario.vehicle.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.amap.api.maps2d.AMap;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.mapapi.map.BaiduMap;
import com.telvario.vehicle.R;
import com.telvario.vehicle.base.BaseLocationActivity;
import com.telvario.vehicle.handler.nmap.base.TrackingBase;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.util.DataUtil;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.Utils;
import com.telvario.vehicle.util.VolleyUtil;

import org.json.JSONArray;

/**
 * 交互式查车
 */
public class InteractiveActivity extends BaseLocationActivity {

    private static final String TAG = "InteractiveActivity";

    private SweetAlertDialog mPrepareDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once and then reused: its title, type and button are changed in place as the
        // search proceeds.
        mPrepareDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        mTrackingBase.showCustomInfoWindow(false);
        mTrackingBase.setInteractiveListener(new TrackingBase.InteractiveListener() {
            @Override
            public void onFindLocation() {
                // The dialog may never have been shown or may already be closed, so it is
                // dismissed only when visible.
                if (mPrepareDialog.isShowing()) {
                    mPrepareDialog.dismiss();
                }
            }

            @Override
            public void onFindLocationError() {
                // A failed location lookup also ends polling. The message goes into the dialog if
                // it is still open, otherwise into a toast.
                stop();
                if (mPrepareDialog.isShowing()) {
                    mPrepareDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    mPrepareDialog.setTitleText("获取当前位置失败");
                    mPrepareDialog.setConfirmText(getString(R.string.view_text_confirm));
                } else {
                    Toast.makeText(InteractiveActivity.this, "获取当前位置失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected AMap.OnMapLoadedListener getOnMapLoaded() {
        // Both map SDK callbacks lead to the same interactive call, so the first request waits
        // until the map is ready to draw the device.
        return new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                interactive();
            }
        };
    }

    @Override
    protected BaiduMap.OnMapLoadedCallback getOnMapLoadedCallBack() {
        return new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                interactive();
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        stop();
    }

    private void stop() {
        // Cancels any queued poll first, so nothing re-posts after a pause or a failure.
        mMainHandler.removeCallbacks(mUpdateDeviceLocation);
        mTrackingBase.stopInteractive();
    }

    private void start() {
        mTrackingBase.startInteractive();
        // The first poll runs 20 s after resuming. Each run re-posts itself, so polling continues
        // until stop removes it.
        mMainHandler.postDelayed(mUpdateDeviceLocation, 20 * 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        start();
    }

    @Override
    protected int getActivityTitle() {
        return R.string.activity_title_interactive_search;
    }

    /**
     * 交互式查车
     */
    private void interactive() {
        // When offline, only a toast is shown: no request is sent and the dialog is not opened.
        if (!Utils.isOnline(this)) {
            Toast.makeText(this, R.string.validation_network_error, Toast.LENGTH_SHORT).show();
        } else {
            mPrepareDialog.setTitleText("正在获取设备最后定位点").show();
            // 获取设备最后一条定位信息
            VolleyUtil.stringRequest("https://tracker.example/WebApi/GPSData/GetLastTrackPoiDataBySns",
                    mParams,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            mPrepareDialog.setTitleText("正在获取当前位置");

                            JSONArray array = JSONUtil.string2JSONArray(response);
                            if (array.length() > 0) {
                                GPSPoint point = GPSPoint.parseFromJSON(array.optJSONObject(0));
                                // A latitude of exactly 0 is taken as "no GPS point" and handed to
                                // showIfDeviceNoGPSPoint instead of being drawn.
                                if (point.getLat() == 0 ) {
                                    showIfDeviceNoGPSPoint();
                                } else {
                                    // Kept in the shared mLastPoint field. Its time is amended
                                    // before fillDetailInfo runs, so the details come from the
                                    // amended point. The marker is placed last.
                                    mLastPoint = point;
                                    getLastPower();
                                    DataUtil.amendLastPointTime(mLastPoint);
                                    fillDetailInfo(mLastPoint);
                                    mTrackingBase.getAddressByGPSPoint(mLastPoint, mGetAddressListener);
                                    mTrackingBase.setDeviceLocation(mLastPoint);
                                }
                            } else {
                                // An empty array means there is no last point: polling stops and
                                // the dialog becomes a success-type notice with a confirm button,
                                // not an error.
                                stop();
                                changeDialog("没有获取到设备的最后定位点", SweetAlertDialog.SUCCESS_TYPE, getString(R.string.view_text_confirm));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            stop();
                            changeDialog("获取设备最后定位点失败", SweetAlertDialog.ERROR_TYPE, getString(R.string.view_text_confirm));
                        }
                    }
            );
        }
    }

    /**
     * Switches the shared dialog's type, title and button so the user closes it by confirming.
     */
    private void changeDialog(String title, int alertType, String confirmText) {
        mPrepareDialog.changeAlertType(alertType);
        mPrepareDialog.setTitleText(title);
        mPrepareDialog.setConfirmText(confirmText);
    }

    // 更新设备的位置信息
    private final Runnable mUpdateDeviceLocation = new Runnable() {
        @Override
        public void run() {
            // Each poll repeats the first request with mParams. Only a non-empty reply moves the
            // marker, and unlike the first request it skips the zero-latitude check and the detail
            // update.
            VolleyUtil.stringRequest("https://tracker.example/WebApi/GPSData/GetLastTrackPoiDataBySns",
                    mParams,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JSONArray array = JSONUtil.string2JSONArray(response);
                            if (array.length() > 0) {
                                GPSPoint lastPoint = GPSPoint.parseFromJSON(array.optJSONObject(0));
                                mTrackingBase.setDeviceLocation(lastPoint);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, TAG + ":" + "mUpdateDeviceLocation: " + "获取设备最后定位点失败");
                        }
                    });
            // Re-posted right after sending rather than after the reply, so the 20-second cycle
            // continues whether or not the request succeeds.
            mMainHandler.postDelayed(this, 20 * 1000);
        }
    };
}
