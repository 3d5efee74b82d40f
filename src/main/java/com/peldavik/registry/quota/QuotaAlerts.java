package com.peldavik.registry.quota;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;
import com.peldavik.proto.QUOTADATAMODEL;

import java.util.Map;
import java.util.Set;

/**
 * The quota state changes found by one quota (re)computation: consuming entities that went over
 * their quota (with usage and limit), that are no longer over it, and that went over the warning
 * threshold. Changes that cancel out within one set are not reported.
 */
public class QuotaAlerts {

    /** Which kinds of change the set holds. */
    public enum Level {
        NONE,
        LOW_ON_QUOTA,
        OUT_OF_QUOTA,
        OUT_AND_LOW
    }

    private final Table<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity, QuotaUsage> outOfQuota =
            HashBasedTable.create();
    /**
     * Pairs that came back under quota in this set without having gone over in it.
     */
    private final SetMultimap<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity> outOfQuotaResolved =
            HashMultimap.create();
    private final Table<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity, QuotaUsage> lowOnQuota =
            HashBasedTable.create();

    /** The entity went over its quota of the unit. */
    public void addExceeded(QUOTADATAMODEL.Resource.Unit unit, QUOTADATAMODEL.ConsumingEntity entity,
            long usage, long limit) {
        // Going over cancels an earlier resolution, so a pair is never in both outOfQuota and
        // outOfQuotaResolved.
        outOfQuotaResolved.remove(unit, entity);
        outOfQuota.put(unit, entity, new QuotaUsage(this, usage, limit));
    }

    /** The entity is no longer over its quota of the unit. */
    public void addExceeded(QUOTADATAMODEL.Resource.Unit unit, QUOTADATAMODEL.ConsumingEntity entity) {
        // Over and back within one set cancels out: the pair is dropped and no resolution is
        // recorded.
        if (outOfQuota.remove(unit, entity) == null) {
            outOfQuotaResolved.put(unit, entity);
        }
    }

    /** The entity went over the warning threshold of its quota of the unit. */
    public void addNearlyExceeded(QUOTADATAMODEL.Resource.Unit unit, QUOTADATAMODEL.ConsumingEntity entity,
            long usage, long limit) {
        lowOnQuota.put(unit, entity, new QuotaUsage(this, usage, limit));
    }

    /** The entity is no longer over the warning threshold (nothing is sent for that). */
    public void addNearlyExceeded(QUOTADATAMODEL.Resource.Unit unit, QUOTADATAMODEL.ConsumingEntity entity) {
        lowOnQuota.remove(unit, entity);
    }

    /** Adds the changes of a later computation. */
    public void add(QuotaAlerts later) {
        for (Table.Cell<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity, QuotaUsage> cell
                : later.outOfQuota.cellSet()) {
            // Same rule as addExceeded: the later exceed cancels an earlier resolution.
            outOfQuotaResolved.remove(cell.getRowKey(), cell.getColumnKey());
            outOfQuota.put(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
        }
        for (Map.Entry<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity> resolved
                : later.outOfQuotaResolved.entries()) {
            // Through addExceeded, so an exceed in this set followed by a resolution in the later
            // one cancels out.
            addExceeded(resolved.getKey(), resolved.getValue());
        }
        // For the same unit and entity the later usage and limit replace the earlier ones.
        lowOnQuota.putAll(later.lowOnQuota);
    }

    public Level getLevel() {
        // Resolutions alone count as out of quota.
        boolean out = !outOfQuota.isEmpty() || !outOfQuotaResolved.isEmpty();
        boolean low = !lowOnQuota.isEmpty();
        // E.g. one resolution and one warning give OUT_AND_LOW; a warning alone gives
        // LOW_ON_QUOTA.
        return out && low ? Level.OUT_AND_LOW : out ? Level.OUT_OF_QUOTA : low ? Level.LOW_ON_QUOTA : Level.NONE;
    }

    public Set<Table.Cell<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity, QuotaUsage>> getOutOfQuota() {
        return outOfQuota.cellSet();
    }

    public Set<Map.Entry<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity>> getOutOfQuotaResolved() {
        return outOfQuotaResolved.entries();
    }

    public Set<Table.Cell<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity, QuotaUsage>> getLowOnQuota() {
        return lowOnQuota.cellSet();
    }
}
