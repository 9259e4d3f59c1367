/*
 * Stand-in for the Baidu map SDK (not served by any registry): a marker icon, kept as its resource id.
 */
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
