/*
 * Immutable message that carries a single success flag for a command.
 */
package com.telvario.vehicle.model.events.command;

public class CommandStateEvent {
    private final boolean success;

    public CommandStateEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
