/*
 * Holds the data common to the alert manager's notifications and maps it onto the accessors that
 * NotificationSender reads: the fixed ALERT_MANAGER source and "alert" target type, the alert
 * identifier as target id and the rule identifier as the only qualifier. FiringNotification and
 * ResolvedNotification supply the suggested action and the state.
 */
package com.peldavik.alerts.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * A notification of the alert manager about one alert of a rule; the entities are the label maps
 * of the violating series (e.g. device-id, hostname).
 */
abstract class AlertNotification extends AbstractNotification {

    private final String title;
    private final String message;
    private final NOTIFICATIONSDATAMODEL.Severity severity;
    private final String alertIdentifier;
    private final String ruleIdentifier;

    AlertNotification(ImmutableList<ImmutableMap<String, String>> entities,
            ImmutableList<ImmutableMap<String, String>> actions, String title, String message,
            NOTIFICATIONSDATAMODEL.Severity severity, String ruleIdentifier, String alertIdentifier,
            List<String> parameters, Long timestamp) {
        super(entities, actions, parameters, timestamp);
        this.title = title;
        this.message = message;
        this.severity = severity;
        this.ruleIdentifier = ruleIdentifier;
        this.alertIdentifier = alertIdentifier;
    }

    @Override
    public NOTIFICATIONSDATAMODEL.NotificationSource getSource() {
        // NotificationSender.matches checks this source against a rule's filter sources, so only
        // rules with no sources or with ALERT_MANAGER among them pass alert notifications.
        return NOTIFICATIONSDATAMODEL.NotificationSource.ALERT_MANAGER;
    }

    @Override
    public NOTIFICATIONSDATAMODEL.Severity getSeverity() {
        // With a null severity no rule matches in NotificationSender, and the notification is only
        // logged.
        return severity;
    }

    @Override
    public String getTargetType() {
        return "alert";
    }

    @Override
    public String getTargetId() {
        return alertIdentifier;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDetails() {
        return message;
    }

    @Override
    public ImmutableList<String> getSubjects() {
        // One subject per entity: its values are joined by "/" in the map's order and its keys are
        // dropped, so {device-id=d1, hostname=h1} gives "d1/h1".
        ImmutableList.Builder<String> subjects = ImmutableList.builder();
        for (Map<String, String> entity : entities) {
            subjects.add(String.join("/", entity.values()));
        }
        return subjects.build();
    }

    @Override
    public Map<String, String> getQualifiers() {
        // ImmutableMap.of rejects null values, so ruleIdentifier must not be null when this is
        // called.
        return ImmutableMap.of("rule-id", ruleIdentifier);
    }

    /** Devices or volumes when the entities name them, else the configuration. */
    @Override
    public DIRDATAMODEL.AuditEvent.SubjectType getSubjectType() {
        // The first entity that holds either key decides, and within one entity device-id wins
        // over volume-uuid; no entities, or none naming either key, give CONFIGURATION.
        for (Map<String, String> entity : entities) {
            if (entity.containsKey("device-id")) {
                return DIRDATAMODEL.AuditEvent.SubjectType.DEVICE;
            }
            if (entity.containsKey("volume-uuid")) {
                return DIRDATAMODEL.AuditEvent.SubjectType.VOLUME;
            }
        }
        return DIRDATAMODEL.AuditEvent.SubjectType.CONFIGURATION;
    }

    @Override
    public String getTimestampIso() {
        // Instant prints ISO-8601 in UTC, e.g. a timestamp of 0 gives 1970-01-01T00:00:00Z.
        return Instant.ofEpochMilli(getTimestamp()).toString();
    }

    @Override
    public String getTenant() {
        return "";
    }
}
