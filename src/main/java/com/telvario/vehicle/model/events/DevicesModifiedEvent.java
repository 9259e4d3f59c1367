package com.telvario.vehicle.model.events;

/**
 * 设备列表被修改
 */
public class DevicesModifiedEvent {
}
