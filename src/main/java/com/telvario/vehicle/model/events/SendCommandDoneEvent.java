/*
 * Immutable message that carries the integer response code from sending a command.
 */
package com.telvario.vehicle.model.events;

public class SendCommandDoneEvent {

    private final int responseCode;

    public SendCommandDoneEvent(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
