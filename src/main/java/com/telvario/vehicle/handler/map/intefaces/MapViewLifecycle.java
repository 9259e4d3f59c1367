/*
 * Lifecycle hooks for a map view, named after Android's Activity and Fragment callbacks.
 */
package com.telvario.vehicle.handler.map.intefaces;

import android.os.Bundle;

/**
 * 视图的相关生命周期
 */
public interface MapViewLifecycle {

    void onCreate(Bundle saveInstanceState);

    void onResume();

    void onPause();

    void onSaveInstanceState(Bundle outState);

    void onDestroy();
}
