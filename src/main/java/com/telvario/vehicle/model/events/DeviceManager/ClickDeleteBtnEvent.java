/*
 * Immutable message that carries only the list position of the tapped item.
 */
package com.telvario.vehicle.model.events.DeviceManager;

/**
 * 删除设备 点击删除按钮的事件
 */
public class ClickDeleteBtnEvent {
    public final int position;

    public ClickDeleteBtnEvent(int position){
        this.position = position;
    }
}
