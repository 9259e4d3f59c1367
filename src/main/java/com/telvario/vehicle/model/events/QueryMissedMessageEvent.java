/*
 * Marker type with no fields; its class alone identifies the event to receivers.
 */
package com.telvario.vehicle.model.events;

public class QueryMissedMessageEvent {
}
