/*
 * Converts GPSPoint coordinates from the GPS coordinate type to AMap LatLng values using the AMap
 * location SDK's CoordinateConverter, which needs a Context. Both public methods delegate each
 * point to the private helper. That helper catches any exception and returns the original
 * coordinates instead. As a result, the list form always returns one entry per input point, in the
 * input order.
 */
package com.telvario.vehicle.handler.nmap.utils;

import android.content.Context;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps2d.model.LatLng;
import com.telvario.vehicle.model.GPSPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * GaoDe Point Converter Utils
 */
public class GaoDeConverter {

    private GaoDeConverter() {

    }

    public static LatLng point2LatLng(Context context, GPSPoint point) {
        CoordinateConverter converter = new CoordinateConverter(context);
        // CoordType.GPS 待转换坐标类型
        converter.from(CoordinateConverter.CoordType.GPS);

        return point2LatLng(converter, point);
    }

    /**
     * Takes an already configured converter so the list form can reuse one instance for every
     * point.
     */
    private static LatLng point2LatLng(CoordinateConverter converter, GPSPoint point) {
        // sourceLPoint 待转换坐标点DPoint类型
        DPoint sourceLPoint = new DPoint(point.getLat(), point.getLng());

        DPoint targetPoint;
        // Catching Exception covers both a failed convert call and a null result, which would
        // throw when its latitude is read; either way the point keeps its raw latitude and
        // longitude.
        try {
            // 执行转换操作
            targetPoint = converter.coord(sourceLPoint).convert();
            return new LatLng(targetPoint.getLatitude(), targetPoint.getLongitude());
        } catch (Exception e) {
            return new LatLng(sourceLPoint.getLatitude(), sourceLPoint.getLongitude());
        }
    }

    public static List<LatLng> pointList2LatLngList(Context context, List<GPSPoint> points) {
        List<LatLng> latLngList = new ArrayList<>(points.size());

        // Built once and set to the GPS source type before the loop, rather than once per point.
        CoordinateConverter coordinateConverter = new CoordinateConverter(context);
        coordinateConverter.from(CoordinateConverter.CoordType.GPS);

        for (GPSPoint point : points) {
            latLngList.add(point2LatLng(coordinateConverter, point));
        }

        return latLngList;
    }


}
