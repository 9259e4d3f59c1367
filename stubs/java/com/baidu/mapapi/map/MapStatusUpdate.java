/*
 * Stand-in for the Baidu map SDK (not served by any registry): a camera move.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
    private final LatLng mTarget;
    private final float mZoom;

    MapStatusUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    MapStatus toStatus() {
        return new MapStatus(mTarget, mZoom);
    }
}
