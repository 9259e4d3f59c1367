/*
 * Single callback telling a listener that playback has started.
 */
package com.telvario.vehicle.handler.map.intefaces;

/**
 * 播放开始的回调接口
 */
public interface OnPlayListener {
    void onPlay();
}
