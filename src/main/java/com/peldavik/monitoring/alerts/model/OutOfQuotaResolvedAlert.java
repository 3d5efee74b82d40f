/*
 * Marks a quota notification as resolved, with INFO severity, for entities back within their
 * limits. Target id, details, subjects and tenant come from the entity maps through
 * QuotaNotification, the same as for the firing quota alerts.
 */
package com.peldavik.monitoring.alerts.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.alerts.model.AlertState;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;

import java.util.List;

/**
 * Consuming entities back within their quota limits.
 */
public class OutOfQuotaResolvedAlert extends QuotaNotification {

    public OutOfQuotaResolvedAlert(ImmutableList<ImmutableMap<String, String>> entities,
            ImmutableList<ImmutableMap<String, String>> actions, List<String> parameters) {
        super(entities, actions, parameters);
    }

    @Override
    public NOTIFICATIONSDATAMODEL.Severity getSeverity() {
        return NOTIFICATIONSDATAMODEL.Severity.INFO;
    }

    @Override
    public AlertState getState() {
        return AlertState.RESOLVED;
    }

    @Override
    public String getTitle() {
        return "Quota no longer exceeded";
    }

    @Override
    public String getSuggestedAction() {
        // No action is suggested for a resolved state.
        return "";
    }
}
