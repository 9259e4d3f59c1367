/*
 * Sets up the process at start: onCreate keeps the application as a static singleton, initializes
 * the preferences helper and builds one Volley queue, and every request added here gets the same
 * tag so that cancelPendingRequests drops them all together.
 */
package com.telvario.vehicle;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telvario.vehicle.util.SPUtils;

/**
 * 应用入口：初始化 SharedPreferences 工具和 Volley 请求队列
 */
public class VehicleApplication extends Application {
    private static final String TAG = "VehicleApplication";
    private static VehicleApplication sInstance;
    private RequestQueue mRequestQueue;

    /**
     * Null until onCreate has run.
     */
    public static synchronized VehicleApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        SPUtils.initializeInstance(this);
        mRequestQueue = Volley.newRequestQueue(this);
    }

    /**
     * 所有请求使用同一个 tag，便于统一取消
     */
    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag(TAG);
        mRequestQueue.add(request);
    }

    public void cancelPendingRequests() {
        mRequestQueue.cancelAll(TAG);
    }
}
