/*
 * Turns quota findings into alerts and hands them to the notification sender. Out-of-quota and
 * low-on-quota findings arrive as table cells: the resource unit is the row, the consuming entity
 * is the column and a QuotaUsage is the value. Resolved findings arrive as unit/entity pairs. Each
 * finding becomes one immutable string map keyed by the public constants, and the maps are wrapped
 * in the matching alert. A failed send is logged at info level and swallowed, so callers never see
 * it and that batch is dropped.
 */
package com.peldavik.registry.quota;

import com.peldavik.proto.QUOTADATAMODEL;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.alerts.NotificationSender;
import com.peldavik.monitoring.alerts.model.LowOnQuotaAlert;
import com.peldavik.monitoring.alerts.model.OutOfQuotaAlert;
import com.peldavik.monitoring.alerts.model.OutOfQuotaResolvedAlert;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type;
import com.peldavik.proto.QUOTADATAMODEL.Resource.Unit;
import com.peldavik.util.UnitFormatter;

import java.util.Map;
import java.util.Set;

/**
 * Sends notifications for users or tenants that have crossed their quota limits or are low on quota.
 */
public class QuotaNotifier {

    /**
     * Keys shared by every per-entity map; the tenant and user keys are written as inline literals
     * instead.
     */
    public static final String ENTITY_TYPE_KEY = "entity-type";
    public static final String ENTITY_ID_KEY = "entity-id";
    public static final String QUOTA_USAGE_KEY = "quota-usage";
    public static final String QUOTA_LIMIT_KEY = "quota-limit";
    public static final String QUOTA_UNIT_KEY = "quota-unit";

    private final NotificationSender sender;

    public QuotaNotifier(NotificationSender sender) {
        this.sender = sender;
    }

    /**
     * One map per cell, including usage and limit, goes into a single alert; an empty set still
     * sends an alert with an empty list.
     */
    public void notifyOutOfQuota(Set<Table.Cell<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity, QuotaUsage>> outOfQuota) {
        try {
            sender.send(new OutOfQuotaAlert(toUsageMaps(outOfQuota), null, null));
        } catch (ErrorResponseException ex) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Failed to send out of quota notification: %s", ex.getMessage());
        }
    }

    public void notifyLowOnQuota(
            Set<Table.Cell<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity, QuotaUsage>> lowOnQuota) {
        try {
            sender.send(new LowOnQuotaAlert(toUsageMaps(lowOnQuota), null, null));
        } catch (ErrorResponseException ex) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Failed to send low on quota notification: %s", ex.getMessage());
        }
    }

    /**
     * Resolved alerts carry only unit and entity identity, with no usage or limit, because the
     * input holds pairs rather than usage cells.
     */
    public void notifyOutOfQuotaResolved(Set<Map.Entry<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity>> outOfQuotaResolved) {
        try {
            sender.send(new OutOfQuotaResolvedAlert(toEntityMaps(outOfQuotaResolved), null, null));
        } catch (ErrorResponseException ex) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Failed to send out-of-quota resolved notification: %s", ex.getMessage());
        }
    }

    /**
     * Output order follows the set's iteration order. The five possible keys are distinct, so
     * ImmutableMap.build never sees a duplicate key.
     */
    private static ImmutableList<ImmutableMap<String, String>> toEntityMaps(
            Set<Map.Entry<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity>> entities) {
        var builder = ImmutableList.<ImmutableMap<String, String>> builder();

        for (var entry : entities) {
            var entityBuilder = ImmutableMap.<String, String> builder();
            entityBuilder.put(QUOTA_UNIT_KEY, entry.getKey().name());
            entityBuilder.put(ENTITY_TYPE_KEY, entry.getValue().getType().name());
            entityBuilder.put(ENTITY_ID_KEY, entry.getValue().getIdentifier());
            // The tenant key is present only when the proto field is set, so consumers must treat
            // it as optional.
            if (entry.getValue().hasTenantId()) {
                entityBuilder.put("entity-tenant-id", entry.getValue().getTenantId());
            }
            // For a USER entity the identifier is written twice. For example, user "u1" yields
            // entity-id=u1 and entity-user-id=u1.
            if (entry.getValue().getType().equals(QUOTADATAMODEL.ConsumingEntity.Type.USER)) {
                entityBuilder.put("entity-user-id", entry.getValue().getIdentifier());
            }
            builder.add(entityBuilder.build());
        }

        return builder.build();
    }

    private static ImmutableList<ImmutableMap<String, String>> toUsageMaps(
            Set<Table.Cell<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity, QuotaUsage>> entriesOutOfQuota) {
        var builder = ImmutableList.<ImmutableMap<String, String>> builder();

        // Each cell supplies the unit from its row key, the entity from its column key, and usage
        // and limit from its value.
        for (var cell : entriesOutOfQuota) {
            var entityBuilder = ImmutableMap.<String, String> builder();
            entityBuilder.put(QUOTA_UNIT_KEY, cell.getRowKey().name());
            entityBuilder.put(ENTITY_TYPE_KEY, cell.getColumnKey().getType().name());
            entityBuilder.put(ENTITY_ID_KEY, cell.getColumnKey().getIdentifier());

            // Only the two disk-space units go through the binary byte formatter; any other unit
            // is written as a plain decimal, so a usage of 1024 becomes "1024".
            final boolean isBytes = cell.getRowKey().equals(QUOTADATAMODEL.Resource.Unit.PHYSICAL_DISK_SPACE) || cell.getRowKey().equals(QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE);
            entityBuilder.put(QUOTA_USAGE_KEY, isBytes ? UnitFormatter.formatBinaryBytes(cell.getValue().getUsage()) : String.valueOf(cell.getValue().getUsage()));
            entityBuilder.put(QUOTA_LIMIT_KEY, isBytes ? UnitFormatter.formatBinaryBytes(cell.getValue().getLimit()) : String.valueOf(cell.getValue().getLimit()));
            // Same optional tenant and user keys as in toEntityMaps, so both alert kinds describe
            // entities alike.
            if (cell.getColumnKey().hasTenantId()) {
                entityBuilder.put("entity-tenant-id", cell.getColumnKey().getTenantId());
            }
            if (cell.getColumnKey().getType().equals(QUOTADATAMODEL.ConsumingEntity.Type.USER)) {
                entityBuilder.put("entity-user-id", cell.getColumnKey().getIdentifier());
            }
            builder.add(entityBuilder.build());
        }

        return builder.build();
    }
}
