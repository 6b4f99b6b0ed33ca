/*
 * Holds the reason and detail of a settings failure in final fields that only the constructor
 * sets.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public final String reason;
    public final String detail;

    public SettingsFailureEvent(String reason, String detail) {
        this.reason = reason;
        this.detail = detail;
    }
}
