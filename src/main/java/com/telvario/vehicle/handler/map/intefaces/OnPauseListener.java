/*
 * Single callback telling a listener that playback has been paused.
 */
package com.telvario.vehicle.handler.map.intefaces;

/**
 * 播放暂停的回调接口
 */
public interface OnPauseListener {
    void onPlayBackPause();
}
