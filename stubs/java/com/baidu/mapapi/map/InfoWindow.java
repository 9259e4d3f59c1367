/*
 * Stand-in for the Baidu map SDK (not served by any registry): an info window: a view shown above a
 * point.
 */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
    private final View mView;

    public InfoWindow(View view, LatLng position, int yOffset) {
        mView = view;
    }

    public View getView() {
        return mView;
    }
}
