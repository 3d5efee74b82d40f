package com.peldavik.registry.database.usage;

import com.google.protobuf.ByteString;
import com.peldavik.registry.usage.FileCountStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The usage of one tenant: its total and its usage per user, group, failure domain and external
 * storage, summed over the tenant's volumes (see UsageChanges.computeChanges).
 */
class TenantCache {
    /**
     * Builds an empty cache for a tenant id.
     */
    static final Function<ByteString, TenantCache> FACTORY = TenantCache::new;

    final EntityUsage usage;
    /**
     * Concurrent maps are read and updated without locking the cache; they accept no null keys or
     * values.
     */
    final Map<ByteString, FileCountStats> userUsages = new ConcurrentHashMap<>();
    final Map<ByteString, FileCountStats> groupUsages = new ConcurrentHashMap<>();
    /** Filled from the volumes' failure domain usages. */
    final Map<ByteString, FileCountStats> deviceUsages = new ConcurrentHashMap<>();
    /** Filled from the volumes' external storage usages. */
    final Map<ByteString, FileCountStats> domainUsages = new ConcurrentHashMap<>();

    TenantCache(ByteString tenantId) {
        this.usage = EntityUsage.FACTORY.apply(tenantId);
    }

    Map<ByteString, FileCountStats> getFailureDomainUsages() {
        return deviceUsages;
    }

    Map<ByteString, FileCountStats> getExternalStorageUsages() {
        return domainUsages;
    }

    /** A tenant whose volumes have no usage left is no longer tracked. */
    boolean isEmpty() {
        // Only the total counts here; the per-user, group and other maps are not checked.
        return usage.isEmpty();
    }
}
