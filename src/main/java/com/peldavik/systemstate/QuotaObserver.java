/*
 * Feeds each quota pool a record scan visits into the given QuotaUsageCollector, keyed by its
 * quota id.
 */
package com.peldavik.systemstate;

import com.peldavik.proto.QUOTADATAMODEL.QuotaPool;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.services.QuotaUsageCollector;

/**
 * Hands the stored quota records to the collector of a cache being built.
 */
class QuotaObserver implements RecordVisitor<QuotaPool> {
    private final SystemStateFactory factory;
    private final QuotaUsageCollector collector;

    QuotaObserver(SystemStateFactory factory, QuotaUsageCollector collector) {
        this.factory = factory;
        this.collector = collector;
    }

    @Override
    public boolean visit(String quotaId, QuotaPool pool) {
        collector.addQuota(quotaId, pool);
        // Returns false for every record whatever the pool holds, so no pool changes how the scan
        // proceeds.
        return false;
    }
}
