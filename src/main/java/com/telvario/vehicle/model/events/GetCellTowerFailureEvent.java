/*
 * Immutable message that carries a lacCellId string, a device serial number and a time. All three
 * are strings set once in the constructor and read through getters.
 */
package com.telvario.vehicle.model.events;

public class GetCellTowerFailureEvent {

    private final String lacCellId;
    private final String serialNumber;
    private final String time;

    public GetCellTowerFailureEvent(String lacCellId, String serialNumber, String time) {
        this.lacCellId = lacCellId;
        this.serialNumber = serialNumber;
        this.time = time;
    }

    public String getLacCellId() {
        return lacCellId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getTime() {
        return time;
    }
}
