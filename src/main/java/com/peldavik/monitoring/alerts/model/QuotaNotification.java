/*
 * Turns the quota manager's entity maps into the fields of a notification, leaving severity,
 * state, title and action to the subclasses. Every getter here walks the same entities list, one
 * map per unit and entity, reading its keys by name. A missing key is read as null: StringBuilder
 * then writes "null", and ImmutableList rejects it.
 */
package com.peldavik.monitoring.alerts.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.alerts.model.AbstractNotification;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * A notification of the quota manager about consuming entities (one map per unit and entity:
 * quota-unit, entity-type, entity-id, optionally entity-tenant-id, quota-usage and quota-limit).
 */
abstract class QuotaNotification extends AbstractNotification {

    QuotaNotification(ImmutableList<ImmutableMap<String, String>> entities,
            ImmutableList<ImmutableMap<String, String>> actions, List<String> parameters) {
        super(entities, actions, parameters, null);
    }

    @Override
    public NOTIFICATIONSDATAMODEL.NotificationSource getSource() {
        return NOTIFICATIONSDATAMODEL.NotificationSource.QUOTA_MANAGER;
    }

    @Override
    public String getTargetType() {
        return "quota";
    }

    /** The same entities and units give the same id. */
    @Override
    public String getTargetId() {
        // One "unit/type/id;" segment per entity. For example, {quota-unit=BYTES,
        // entity-type=USER, entity-id=u1} gives "BYTES/USER/u1;". Usage and limit are left out, so
        // the id stays the same as usage changes. The order of the entities still matters.
        StringBuilder ids = new StringBuilder();
        for (Map<String, String> entity : entities) {
            ids.append(entity.get("quota-unit")).append('/').append(entity.get("entity-type"))
                    .append('/').append(entity.get("entity-id")).append(';');
        }
        return sha256Hex(ids.toString());
    }

    @Override
    public String getDetails() {
        StringBuilder details = new StringBuilder();
        for (Map<String, String> entity : entities) {
            // One line per entity, e.g. "USER u1: BYTES 90 of 100" when usage is present, or "USER
            // u1: BYTES" without it.
            details.append(entity.get("entity-type")).append(' ').append(entity.get("entity-id"))
                    .append(": ").append(entity.get("quota-unit"));
            if (entity.containsKey("quota-usage")) {
                details.append(' ').append(entity.get("quota-usage")).append(" of ")
                        .append(entity.get("quota-limit"));
            }
            details.append('\n');
        }
        return details.toString();
    }

    @Override
    public ImmutableList<String> getSubjects() {
        ImmutableList.Builder<String> subjects = ImmutableList.builder();
        for (Map<String, String> entity : entities) {
            // Each entity needs an entity-id, because the ImmutableList builder throws
            // NullPointerException on null.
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
        return DIRDATAMODEL.AuditEvent.SubjectType.CONFIGURATION;
    }

    @Override
    public String getTimestampIso() {
        // The timestamp in epoch milliseconds, rendered in ISO-8601 UTC form by Instant.toString.
        return Instant.ofEpochMilli(getTimestamp()).toString();
    }

    /** The tenant all entities belong to, or "" if they belong to several or none. */
    @Override
    public String getTenant() {
        String tenant = null;
        for (Map<String, String> entity : entities) {
            // A TENANT entity is its own tenant. Any other entity takes entity-tenant-id, or ""
            // when it has none.
            String entityTenant = "TENANT".equals(entity.get("entity-type"))
                    ? entity.get("entity-id") : entity.getOrDefault("entity-tenant-id", "");
            // Example: a TENANT t1 followed by a USER with entity-tenant-id t1 gives t1. If that
            // user's tenant id were t2, the result is "" at the second entity.
            if (tenant != null && !tenant.equals(entityTenant)) {
                return "";
            }
            tenant = entityTenant;
        }
        // Null only when there are no entities.
        return tenant == null ? "" : tenant;
    }
}
