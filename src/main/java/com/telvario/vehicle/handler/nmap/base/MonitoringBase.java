/*
 * Abstract contract for live vehicle monitoring: subclasses add vehicle markers for a list of GPS
 * points, clear those markers and labels, and recenter the camera on one point.
 */
package com.telvario.vehicle.handler.nmap.base;

import android.content.Context;

import com.telvario.vehicle.model.GPSPoint;

import java.util.List;

/**
 * 实时监控基类
 */
public abstract class MonitoringBase extends MapHandlerBase {

    public MonitoringBase(Context context) {
        super(context);
    }

    /**
     * 添加车辆位置信息
     */
    public abstract void addMarkers(List<GPSPoint> points);

    /**
     * 清除车辆覆盖物【车辆标点和标签】
     */
    public abstract void clear();

    /**
     * 更新地图视图位置
     *
     * @param point GPS对象
     */
    public abstract void updateCamera(GPSPoint point);
}
