/*
 * Notification for an alert that starts firing; unlike ResolvedNotification, it carries the rule's
 * suggested action, which NotificationSender passes into the mail text.
 */
package com.peldavik.alerts.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;

import java.util.List;

/**
 * An alert of a rule has started firing; carries the rule's suggested action.
 */
public class FiringNotification extends AlertNotification {

    private final String suggestedAction;

    /**
     * Arguments reach AlertNotification in a different order from ResolvedNotification's
     * constructor, with the rule identifier before the alert identifier; the primitive timestamp
     * is boxed, so it is never null.
     */
    public FiringNotification(ImmutableList<ImmutableMap<String, String>> entities,
            ImmutableList<ImmutableMap<String, String>> actions, String title, String message,
            String suggestedAction, NOTIFICATIONSDATAMODEL.Severity severity, String ruleIdentifier,
            String alertIdentifier, List<String> parameters, long timestamp) {
        super(entities, actions, title, message, severity, ruleIdentifier, alertIdentifier,
                parameters, timestamp);
        this.suggestedAction = suggestedAction;
    }

    @Override
    public String getSuggestedAction() {
        return suggestedAction;
    }

    @Override
    public AlertState getState() {
        return AlertState.FIRING;
    }
}
