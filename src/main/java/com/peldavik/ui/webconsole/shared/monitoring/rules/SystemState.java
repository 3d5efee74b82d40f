/*
 * A serializable snapshot of monitoring health: an overall GREEN, YELLOW or RED state, the
 * notifications behind it, and the seconds elapsed since the last check.
 */
package com.peldavik.ui.webconsole.shared.monitoring.rules;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class SystemState implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum OverallSystemState {
        GREEN,
        YELLOW,
        RED  
    }

    private List<SystemNotification> notifications;
    private OverallSystemState systemState;
    private int secondsSinceLastCheck;
    
    /**
     * With no data given, the state starts as RED, with an empty mutable list and zero seconds
     * since the last check.
     */
    public SystemState() {
        this.systemState = OverallSystemState.RED;
        this.notifications = Lists.newArrayList();
    }
    
    /**
     * The list reference is stored as passed (null included) and returned unchanged by
     * getNotifications, so changes the caller makes to it show up here.
     */
    public SystemState(OverallSystemState systemState, List<SystemNotification> notifications,
            int secondsSinceLastCheck) {
        this.systemState = systemState;
        this.notifications = notifications;
        this.secondsSinceLastCheck = secondsSinceLastCheck;
    }

    public List<SystemNotification> getNotifications() {
        return notifications;
    }

    public OverallSystemState getSystemState() {
        return systemState;
    }

    public int getSecondsSinceLastCheck() {
        return secondsSinceLastCheck;
    }
}
