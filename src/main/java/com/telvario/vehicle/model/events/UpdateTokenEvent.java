/*
 * Carries a refreshed token as an immutable value to whoever receives the event.
 */
package com.telvario.vehicle.model.events;

/**
 * token 已刷新
 */
public class UpdateTokenEvent {

    private final String token;

    public UpdateTokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
