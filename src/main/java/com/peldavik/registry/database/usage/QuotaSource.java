package com.peldavik.registry.database.usage;

import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.registry.quota.QuotaAlerts;

/**
 * Compares the usage of consuming entities against their quotas when their usage changed.
 */
public interface QuotaSource {

    /** Recomputes the quota state of the entity; returns the changes to report. */
    QuotaAlerts recomputeQuotas(QUOTADATAMODEL.ConsumingEntity entity);

    /** Drops the limits kept for an entity that no longer consumes anything. */
    void removeInactiveLimits(QUOTADATAMODEL.ConsumingEntity entity);
}
