/*
 * Marks a quota notification as a firing warning, with its own title and suggested action.
 * Entities, actions and parameters pass unchanged to QuotaNotification, which derives the target
 * id, details, subjects and tenant from the entity maps.
 */
package com.peldavik.monitoring.alerts.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.alerts.model.AlertState;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;

import java.util.List;

/**
 * Consuming entities close to a quota limit.
 */
public class LowOnQuotaAlert extends QuotaNotification {

    public LowOnQuotaAlert(ImmutableList<ImmutableMap<String, String>> entities,
            ImmutableList<ImmutableMap<String, String>> actions, List<String> parameters) {
        super(entities, actions, parameters);
    }

    @Override
    public NOTIFICATIONSDATAMODEL.Severity getSeverity() {
        // WARN, where the exceeded-quota alert uses ERROR for the same kind of entities.
        return NOTIFICATIONSDATAMODEL.Severity.WARN;
    }

    @Override
    public AlertState getState() {
        return AlertState.FIRING;
    }

    @Override
    public String getTitle() {
        return "Quota nearly used up";
    }

    @Override
    public String getSuggestedAction() {
        return "Free up space or raise the quota limit.";
    }
}
