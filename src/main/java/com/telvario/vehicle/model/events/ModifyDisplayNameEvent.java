/*
 * Immutable message that carries only the new display name, set once in the constructor.
 */
package com.telvario.vehicle.model.events;

public class ModifyDisplayNameEvent {

    private final String newDisplayName;

    public ModifyDisplayNameEvent(String newDisplayName) {
        this.newDisplayName = newDisplayName;
    }

    public String getNewDisplayName() {
        return newDisplayName;
    }
}
