/*
 * Progress callback; a listener can compute the fraction played as index divided by total.
 */
package com.telvario.vehicle.handler.map.intefaces;

/**
 * 播放实时播放进度的接口回调
 * index:当前播放的点的index
 * total:播放点的总的数量
 */
public interface OnProcessListener {
    void onProcess(int index, int total);
}
