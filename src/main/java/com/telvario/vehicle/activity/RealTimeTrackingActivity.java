/*
 * Follows one device live on the map. When the map loads, the device's latest point is fetched,
 * shown and used as the first point of the pending batch. A handler runnable then repeatedly asks
 * the history endpoint for points since that last point, keeps only points not seen before, and
 * once the batch holds at least three, sorts it, makes the newest point the last point and hands
 * the batch to mTrackingBase. Polling stops while a tracking run starts and resumes when it
 * finishes, with only the last point kept as the start of the next batch; onResume starts polling
 * and onPause stops it.
 */
package com.telvario.vehicle.activity;

import android.os.Bundle;
import android.util.Log;

import com.amap.api.maps2d.AMap;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.mapapi.map.BaiduMap;
import com.telvario.vehicle.R;
import com.telvario.vehicle.base.BaseLocationActivity;
import com.telvario.vehicle.handler.nmap.base.TrackingBase;
import com.telvario.vehicle.model.GPSPoint;
import com.telvario.vehicle.model.GPSPointAscOrder;
import com.telvario.vehicle.util.DataUtil;
import com.telvario.vehicle.util.JSONUtil;
import com.telvario.vehicle.util.Utils;
import com.telvario.vehicle.util.VolleyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实时跟踪
 */
public class RealTimeTrackingActivity extends BaseLocationActivity {

    private static final String TAG = "RealTimeTracking";

    /**
     * Current batch for the next tracking run; after each run it holds only the last point.
     */
    private List<GPSPoint> mPoints;
    /**
     * Every point received while this screen exists, used only to skip points seen before.
     */
    private List<GPSPoint> mAllPoints;

    /**
     * Runs on mMainHandler and posts itself again after DELAYED each time, whatever the response,
     * so polling goes on until stopTracking removes it.
     */
    private final Runnable mTrackingRunnable = new Runnable() {
        @Override
        public void run() {
            long start;
            long end;
            // With a known last point, the window runs from that point's getTimeMilli() value to
            // now in seconds; with none, it spans the next 60 seconds from now.
            if (mLastPoint != null) {
                start =  mLastPoint.getTimeMilli();
                end = System.currentTimeMillis() / 1000;
            } else {
                start = System.currentTimeMillis() / 1000;
                end = start + 60;
            }
            mParams.put("StartTime", Long.toString(start));
            mParams.put("EndTime", Long.toString(end));
            Log.d(TAG, mParams.toString());
            VolleyUtil.stringRequest("https://gps-api.example/WebApi/GPSData/GetHistoryTrackPoiDataByTime",
                    mParams, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, response);
                            JSONArray array = JSONUtil.string2JSONArray(response);

                            // An empty array that contains "ErrorCode" is treated as an error body
                            // and passed to DataUtil.checkData.
                            if (array.length() > 0) {
                                addGPSPoints(array);
                                // Tracking waits for three points: the kept last point plus two
                                // new ones is enough, while one new point alone waits for the next
                                // poll.
                                if (mPoints.size() >= 3) {
                                    getLastPower();
                                    Collections.sort(mPoints, new GPSPointAscOrder());
                                    // The newest point after sorting becomes the start of the next
                                    // request window.
                                    mLastPoint = mPoints.get(mPoints.size() - 1);
                                    mTrackingBase.setTrackingSource(mPoints);
                                    mTrackingBase.doTracking();
                                }
                            } else if (response.contains("ErrorCode")) {
                                JSONObject o = JSONUtil.string2JSONObject(response);
                                DataUtil.checkData(o);
                            }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.d(TAG, getString(R.string.hint_request_timeout));
                        }
                    });
            mMainHandler.postDelayed(this, DELAYED);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTrackingBase.setOnTrackingListener(new TrackingBase.OnTrackingListener() {
            @Override
            public void onTrackingStart() {
                // Polling pauses while points are being played on the map, so the batch is not
                // changed during a run.
                stopTracking();
            }

            @Override
            public void onTrackingFinish() {
                fillDetailInfo(mLastPoint);
                // Only the last point is kept, so the next run starts where this one ended.
                mPoints.clear();
                mPoints.add(mLastPoint);
                mTrackingBase.getAddressByGPSPoint(mLastPoint, mGetAddressListener);
                mTrackingBase.moveCameraToCurrentPosition(mLastPoint);
                // Resumes polling after the run.
                tracking();
            }
        });
    }

    @Override
    protected BaiduMap.OnMapLoadedCallback getOnMapLoadedCallBack() {
        return new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                getLastPoint();
            }
        };
    }

    @Override
    protected AMap.OnMapLoadedListener getOnMapLoaded() {
        return new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                getLastPoint();
            }
        };
    }

    @Override
    protected void init() {
        super.init();
        mIsTracking = true;
        mPoints = new ArrayList<>();
        mAllPoints = new ArrayList<>();
    }

    @Override
    protected int getActivityTitle() {
        return R.string.activity_title_real_time_tracking;
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracking();
    }

    @Override
    protected void onPause() {
        stopTracking();
        super.onPause();
    }

    private void addGPSPoints(JSONArray array) {
        int len = array.length();
        for (int i = 0; i < len; i++) {
            GPSPoint point = GPSPoint.parseFromJSON(array.optJSONObject(i));
            //避免添加重复的点
            if (!mAllPoints.contains(point)) {
                mAllPoints.add(point);
                mPoints.add(point);
            }
        }
    }

    private void getLastPoint() {
        if (!Utils.isOnline(this)) {
            networkError();
        } else {
            VolleyUtil.stringRequest("https://gps-api.example/WebApi/GPSData/GetLastTrackPoiDataBySns",
                    mParams, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, response);
                            JSONArray array = JSONUtil.string2JSONArray(response);
                            if (array.length() == 0) {
                                // With no points for the device, polling is stopped.
                                showIfDeviceNoGPSPoint();
                                stopTracking();
                            } else {
                                getLastPower();
                                // Later requests with these params send the value stored under
                                // ListSerialNumber as SerialNumber.
                                mParams.put("SerialNumber", mParams.get("ListSerialNumber"));
                                mLastPoint = GPSPoint.parseFromJSON(array.optJSONObject(0));

                                DataUtil.amendLastPointTime(mLastPoint);

                                // The latest point seeds the batch, so the first tracking run
                                // starts from it.
                                mPoints.add(mLastPoint);
                                fillDetailInfo(mLastPoint);
                                mTrackingBase.moveCameraToCurrentPosition(mLastPoint);
                                mTrackingBase.initLocationMarker(mLastPoint);
                                mTrackingBase.getAddressByGPSPoint(mLastPoint, mGetAddressListener);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            onResponseError();
                        }
                    });
        }
    }


    private void stopTracking() {
        mMainHandler.removeCallbacks(mTrackingRunnable);
    }

    /**
     * Removing any queued copy first means repeated calls from onResume and onTrackingFinish leave
     * only one runnable pending.
     */
    private void tracking() {
        if (!Utils.isOnline(this)) {
            networkError();
        } else {
            stopTracking();
            mMainHandler.postDelayed(mTrackingRunnable, DELAYED);
        }
    }
}
