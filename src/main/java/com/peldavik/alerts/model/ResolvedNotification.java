/*
 * Notification for an alert that has resolved; it reports the RESOLVED state and an empty
 * suggested action to the mail text.
 */
package com.peldavik.alerts.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;

import java.util.List;

/**
 * An alert of a rule has resolved; stamped with the time it is created.
 */
public class ResolvedNotification extends AlertNotification {

    public ResolvedNotification(ImmutableList<ImmutableMap<String, String>> entities, String title,
            String message, NOTIFICATIONSDATAMODEL.Severity severity, String alertIdentifier,
            List<String> parameters, String ruleIdentifier) {
        // Passes null for both the actions and the timestamp; note that the rule identifier comes
        // last in this constructor.
        super(entities, null, title, message, severity, ruleIdentifier, alertIdentifier, parameters, null);
    }

    @Override
    public String getSuggestedAction() {
        return "";
    }

    @Override
    public AlertState getState() {
        return AlertState.RESOLVED;
    }
}
