/*
 * Stand-in for the Baidu map SDK (not served by any registry): a circle around a point.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {
    private LatLng mCenter;

    Circle(LatLng center) {
        mCenter = center;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }
}
