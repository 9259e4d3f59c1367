/*
 * Callbacks for dragging the playback position, reporting both changes while dragging and
 * completion.
 */
package com.telvario.vehicle.handler.map.intefaces;

public interface OnSeekToProcessListener {
    void onSeekToComplete();//拖动完成

    void onSeekToProcess();//拖动的进度变化
}
