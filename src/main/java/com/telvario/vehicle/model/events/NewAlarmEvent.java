package com.telvario.vehicle.model.events;

/**
 * 收到一条新的报警信息
 */
public class NewAlarmEvent {
}
