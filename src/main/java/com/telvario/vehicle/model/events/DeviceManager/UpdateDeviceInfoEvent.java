/*
 * Immutable message that carries the list position, serial number and new display name after an
 * update, so listeners can refresh that row.
 */
package com.telvario.vehicle.model.events.DeviceManager;

/**
 * 修改设备信息成功后的事件
 */
public class UpdateDeviceInfoEvent {
    public final int position;
    public final String serialNumber;
    public final String displayName;

    public UpdateDeviceInfoEvent(int position, String serialNumber, String displayName) {
        this.position = position;
        this.serialNumber = serialNumber;
        this.displayName = displayName;
    }
}
