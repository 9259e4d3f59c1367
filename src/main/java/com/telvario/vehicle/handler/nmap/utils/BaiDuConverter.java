/*
 * Converts GPSPoint coordinates from the GPS coordinate type to Baidu map LatLng values using the
 * Baidu SDK's CoordinateConverter. When convert returns null, the raw latitude and longitude are
 * used unchanged. The list form keeps the input order and size. The private constructor leaves
 * only the static methods usable.
 */
package com.telvario.vehicle.handler.nmap.utils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.telvario.vehicle.model.GPSPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * BaiDu Point Converter Utils
 */
public class BaiDuConverter {

    private BaiDuConverter() {

    }


    public static LatLng point2LatLng(GPSPoint point) {
        CoordinateConverter coordinateConverter = new CoordinateConverter();
        coordinateConverter.from(CoordinateConverter.CoordType.GPS);

        LatLng baiduLatLng = new LatLng(point.getLat(), point.getLng());
        baiduLatLng = coordinateConverter.coord(baiduLatLng).convert();
        // A null conversion result falls back to the unconverted coordinates, so callers always
        // get a non-null LatLng.
        return baiduLatLng == null ? new LatLng(point.getLat(), point.getLng()) : baiduLatLng;
    }


    public static List<LatLng> pointList2LatLngList(List<GPSPoint> points) {
        List<LatLng> latLngList = new ArrayList<>(points.size());

        // One converter serves the whole list; each iteration sets the next source point through
        // coord before converting.
        CoordinateConverter coordinateConverter = new CoordinateConverter();
        coordinateConverter.from(CoordinateConverter.CoordType.GPS);


        LatLng baiduLatLng, tempPoint;

        for (GPSPoint point : points) {
            baiduLatLng = new LatLng(point.getLat(), point.getLng());
            tempPoint = coordinateConverter.coord(baiduLatLng).convert();
            if (tempPoint == null) {
                latLngList.add(baiduLatLng);
            } else {
                latLngList.add(tempPoint);
            }
        }
        return latLngList;
    }
}
