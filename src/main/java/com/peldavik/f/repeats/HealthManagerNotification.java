/*
 * Wraps a health manager event about one or more subjects as an alert that is always firing. The
 * entity maps made by entity() are the only per-subject data: getDetails renders them as text
 * lines, and getSubjects takes their ids, which getTargetId hashes together with the title.
 * Severity, title, suggested action and subject type are set at construction, while source, state,
 * qualifiers and tenant are constants.
 */
package com.peldavik.f.repeats;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.alerts.model.AbstractNotification;
import com.peldavik.alerts.model.AlertState;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

/**
 * A notification of the health manager about devices or maintenance tasks (one entity map per
 * subject: its type, id and what happened to it).
 */
class HealthManagerNotification extends AbstractNotification {

    private final NOTIFICATIONSDATAMODEL.Severity severity;
    private final String title;
    private final String suggestedAction;
    private final DIRDATAMODEL.AuditEvent.SubjectType subjectType;

    HealthManagerNotification(NOTIFICATIONSDATAMODEL.Severity severity, String title, String suggestedAction,
            DIRDATAMODEL.AuditEvent.SubjectType subjectType, ImmutableList<ImmutableMap<String, String>> entities) {
        // Only the entity list goes to the base class; its other arguments are left empty or null.
        super(entities, ImmutableList.of(), Collections.emptyList(), null);
        this.severity = severity;
        this.title = title;
        this.suggestedAction = suggestedAction;
        this.subjectType = subjectType;
    }

    @Override
    public NOTIFICATIONSDATAMODEL.NotificationSource getSource() {
        return NOTIFICATIONSDATAMODEL.NotificationSource.HEALTH_MANAGER;
    }

    @Override
    public NOTIFICATIONSDATAMODEL.Severity getSeverity() {
        return severity;
    }

    @Override
    public AlertState getState() {
        return AlertState.FIRING;
    }

    @Override
    public String getTargetType() {
        // A subject type constant named FOO_BAR, for example, gives the target type foo_bar.
        return subjectType.name().toLowerCase();
    }

    /** The same title and subjects give the same id. */
    @Override
    public String getTargetId() {
        // For title "Disk full" and subjects [a, b], the hashed text is "Disk full[a, b]", so the
        // same ids in another order give another id.
        return sha256Hex(title + getSubjects());
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDetails() {
        StringBuilder details = new StringBuilder();
        for (Map<String, String> entity : entities) {
            // Each entity gives one line, e.g. "device 12: offline\n"; a missing key appends the
            // text null, and no entities give an empty string.
            details.append(entity.get("entity-type")).append(' ').append(entity.get("entity-id")).append(": ")
                    .append(entity.get("details")).append('\n');
        }
        return details.toString();
    }

    @Override
    public String getSuggestedAction() {
        return suggestedAction;
    }

    @Override
    public ImmutableList<String> getSubjects() {
        ImmutableList.Builder<String> subjects = ImmutableList.builder();
        for (Map<String, String> entity : entities) {
            // An entity map without an entity-id makes the builder throw, since ImmutableList
            // takes no nulls.
            subjects.add(entity.get("entity-id"));
        }
        return subjects.build();
    }

    @Override
    public Map<String, String> getQualifiers() {
        return ImmutableMap.of();
    }

    @Override
    public DIRDATAMODEL.AuditEvent.SubjectType getSubjectType() {
        return subjectType;
    }

    @Override
    public String getTimestampIso() {
        return Instant.ofEpochMilli(getTimestamp()).toString();
    }

    @Override
    public String getTenant() {
        return "";
    }

    /**
     * ImmutableMap.of rejects null values, so each of the three arguments must be non-null.
     */
    static ImmutableMap<String, String> entity(String type, String id, String details) {
        return ImmutableMap.of("entity-type", type, "entity-id", id, "details", details);
    }
}
