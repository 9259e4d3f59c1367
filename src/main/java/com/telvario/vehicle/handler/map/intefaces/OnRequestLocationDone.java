/*
 * Result callback for a local location request, with an integer error code on failure.
 */
package com.telvario.vehicle.handler.map.intefaces;

/**
 * 请求本地定位的业务回调
 */
public interface OnRequestLocationDone {
    void onRequestLocationSuccess();

    void onRequestLocationFailure(int error);
}
