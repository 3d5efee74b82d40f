package com.peldavik.registry.services;

import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.registry.certificate.QuotaManager;
import com.peldavik.registry.database.accounting.UsageCache;
import com.peldavik.registry.database.usage.QuotaRegistry;
import com.peldavik.registry.database.usage.QuotaSource;
import com.peldavik.registry.database.usage.SystemStats;

/**
 * Builds the quota state of a system state being loaded: the stored quota records are added one
 * by one over the usage of the loaded accounting; the result is then installed as the quota
 * store the quota manager enforces.
 */
public class QuotaUsageCollector {
    private final QuotaManager quotaManager;
    private final QuotaRegistry quotas;

    public QuotaUsageCollector(QuotaManager quotaManager, UsageCache usage,
                               SystemStats systemStats) {
        this.quotaManager = quotaManager;
        // The quotas are built over the usage given here. The manager keeps its old store until
        // getQuotaSource.
        this.quotas = new QuotaRegistry(usage, systemStats);
    }

    public void addQuota(String quotaId, QUOTADATAMODEL.QuotaPool pool) {
        quotas.setQuota(quotaId, pool);
    }

    /** Installs the collected quotas in the quota manager and returns them. */
    public QuotaSource getQuotaSource() {
        // Installs the registry itself, not a copy: add all quotas first, since later additions go
        // straight into the store being enforced. A second call installs the same registry again.
        quotaManager.setQuotaStore(quotas);
        return quotas;
    }
}
