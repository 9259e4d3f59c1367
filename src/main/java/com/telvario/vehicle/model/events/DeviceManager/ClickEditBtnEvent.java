/*
 * Immutable message that carries only the list position of the item being edited.
 */
package com.telvario.vehicle.model.events.DeviceManager;

/**
 * 修改设备 编辑按钮 点击事件
 */
public class ClickEditBtnEvent {

    public final int position;

    public ClickEditBtnEvent(int position){
        this.position = position;
    }
}
