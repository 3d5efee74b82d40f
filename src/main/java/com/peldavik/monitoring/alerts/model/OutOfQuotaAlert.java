/*
 * Marks a quota notification as a firing error for entities over their limit. The entity maps are
 * read by QuotaNotification for the target id, details, subjects and tenant; only severity, state,
 * title and action are set here.
 */
package com.peldavik.monitoring.alerts.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.alerts.model.AlertState;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;

import java.util.List;

/**
 * Consuming entities that have exceeded a quota limit.
 */
public class OutOfQuotaAlert extends QuotaNotification {

    public OutOfQuotaAlert(ImmutableList<ImmutableMap<String, String>> entities,
            ImmutableList<ImmutableMap<String, String>> actions, List<String> parameters) {
        super(entities, actions, parameters);
    }

    @Override
    public NOTIFICATIONSDATAMODEL.Severity getSeverity() {
        // ERROR, one level apart from the WARN of the nearly-used-up alert.
        return NOTIFICATIONSDATAMODEL.Severity.ERROR;
    }

    @Override
    public AlertState getState() {
        return AlertState.FIRING;
    }

    @Override
    public String getTitle() {
        return "Quota exceeded";
    }

    @Override
    public String getSuggestedAction() {
        return "Free up space or raise the quota limit.";
    }
}
