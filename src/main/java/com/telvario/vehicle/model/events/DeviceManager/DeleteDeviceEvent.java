/*
 * Immutable message that carries only the removed device's list position.
 */
package com.telvario.vehicle.model.events.DeviceManager;

/**
 * 成功删除设备后的事件
 */
public class DeleteDeviceEvent {
    public final int position;

    public DeleteDeviceEvent(int position){
        this.position = position;
    }
}
