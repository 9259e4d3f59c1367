/*
 * Stand-in for the Baidu map SDK (not served by any registry): its initializer. The stand-in map
 * needs no native library, key or network, so there is nothing to prepare.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
    }
}
