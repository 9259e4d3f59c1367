/*
 * Shared base for the map handlers. It holds the map type (normal by default) and the zoom level
 * (15 by default), plus a weak reference to the Context and the main-thread Handler that
 * subclasses post UI work to. The constructor is package-private, so only classes in this package
 * can extend it directly.
 */
package com.telvario.vehicle.handler.nmap.base;

import android.content.Context;
import android.os.Handler;

import com.telvario.vehicle.handler.map.intefaces.MapViewLifecycle;
import com.telvario.vehicle.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Map事件处理基类，
 */
public abstract class MapHandlerBase implements MapViewLifecycle {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    private int mMapType = MAP_TYPE_NORMAL; // 默认是普通图
    private float mZoom = 15; // 地图缩放等级
    /**
     * Held weakly so the handler does not keep the Context alive; getContext returns null once the
     * Context has been garbage-collected, and callers must allow for that.
     */
    private WeakReference<Context> mContext;
    protected final Handler mHandler = Utils.getMainHandler();

    MapHandlerBase(Context context) {
        mContext = new WeakReference<>(context);
    }

    protected Context getContext() {
        return mContext.get();
    }

    // ---------------------------------- properties -----------------------------------------

    public int getMapType() {
        return mMapType;
    }

    /**
     * Any int is stored as-is; it is not checked against the two MAP_TYPE constants.
     */
    public void setMapType(int mapType) {
        this.mMapType = mapType;
    }

    public float getZoom() {
        return mZoom;
    }

    protected void setZoom(float zoom) {
        this.mZoom = zoom;
    }

}
