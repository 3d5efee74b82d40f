/*
 * Wraps a positive quota limit and an optional quota pool id and turns them into
 * QuotaResourceUsage messages for a given consuming entity and current usage. Records compare and
 * order by limit and by whether a pool id is present, never by the pool id's value.
 */
package com.peldavik.registry.database.usage;

import com.google.common.base.Strings;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL.QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL.Resource;

/**
 * A quota limit record.
 */
class QuotaUsageRecord implements Comparable<QuotaUsageRecord> {
    private final QuotaResourceUsage.Builder builder;
    final long limit;

    /**
     * A null or empty pool id leaves the field unset, so hasNoQuotaPoolId returns true; the limit
     * check runs only with assertions enabled.
     */
    QuotaUsageRecord(String quotaPoolId, long limit) {
        assert limit > 0L;

        builder = QuotaResourceUsage.newBuilder();
        if(!Strings.isNullOrEmpty(quotaPoolId)) {
        	builder.setQuotaPoolId(quotaPoolId);
        }
        this.limit = limit;
    }

    long getLimit() { return limit; }
    boolean hasNoQuotaPoolId() { return !builder.hasQuotaPoolId(); }
    /**
     * The builder is kept across calls, so each call overwrites the entity, limit and usage while
     * the pool id set at construction stays.
     */
    QuotaResourceUsage buildUsage(Resource.Unit unit, ConsumingEntity ce, long diskUsage) {
        return builder.setConsumingEntity(ce)
                .setLimit(Resource.newBuilder().setUnit(unit).setValue(limit))
                .setCurrentUsage(Resource.newBuilder().setUnit(unit).setValue(diskUsage))
                .build();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof QuotaUsageRecord) {
            QuotaUsageRecord that = (QuotaUsageRecord) other;
            return (this.limit == that.limit)
                        && (this.hasNoQuotaPoolId() == that.hasNoQuotaPoolId());
        }
        return false;
    }

    public int compareByPool(QuotaUsageRecord that) {
        // The arguments are swapped so records without a pool id sort first, and ties go by
        // ascending limit, e.g. (no pool, 50) < (no pool, 100) < (pool, 10).
        int delta = Boolean.compare(that.hasNoQuotaPoolId(), this.hasNoQuotaPoolId());
        if (delta == 0) {
            delta = Long.compare(this.limit, that.limit);
        }
        return delta;
    }

    @Override
    public int compareTo(QuotaUsageRecord that) {
        return compareByPool(that);
    }
}
