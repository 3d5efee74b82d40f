package com.peldavik.alerts.model;

/** What a notification tells of its alert: that it fires, or that it has resolved. */
public enum AlertState {
    /**
     * Only firing notifications carry a suggested action; resolved ones give an empty string.
     */
    FIRING,
    RESOLVED
}
