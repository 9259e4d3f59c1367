/*
 * Single callback telling a listener that playback has finished.
 */
package com.telvario.vehicle.handler.map.intefaces;

/**
 * 播放完成的回调接口
 */
public interface OnPlayCompleteListener {
    void onComplete();
}
