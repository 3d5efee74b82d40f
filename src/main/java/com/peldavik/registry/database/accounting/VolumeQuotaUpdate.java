package com.peldavik.registry.database.accounting;

import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.registry.database.RecordVisitor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Visits the stored quota pools and adds the limits of the tenant's other volume quotas to the
 * new volume quota's limits, per unit the tenant quota limits; a sum above the tenant's limit is
 * reported to the callback.
 */
class VolumeQuotaUpdate implements RecordVisitor<QUOTADATAMODEL.QuotaPool> {
    private final QuotaManager quotaManager;
    private final String tenantId;
    private final String volumeId;
    /**
     * Running sum per unit, seeded by the caller with the new volume quota. Units absent here are
     * not summed.
     */
    private final Map<QUOTADATAMODEL.Resource.Unit, AtomicLong> volumeQuotas;
    private final TenantQuotaCallback callback;
    /**
     * Must hold a limit for every unit in volumeQuotas, or unboxing the limit throws.
     */
    private final Map<QUOTADATAMODEL.Resource.Unit, Long> tenantQuotas;

    VolumeQuotaUpdate(QuotaManager quotaManager, String tenantId, String volumeId,
                      Map<QUOTADATAMODEL.Resource.Unit, AtomicLong> volumeQuotas,
                      TenantQuotaCallback callback,
                      Map<QUOTADATAMODEL.Resource.Unit, Long> tenantQuotas) {
        this.quotaManager = quotaManager;
        this.tenantId = tenantId;
        this.volumeId = volumeId;
        this.volumeQuotas = volumeQuotas;
        this.callback = callback;
        this.tenantQuotas = tenantQuotas;
    }

    @Override
    public boolean visit(String key, QUOTADATAMODEL.QuotaPool pool) {
        QUOTADATAMODEL.ConsumingEntity entity = pool.getAssignedEntity();
        // Only the other volume quotas of this tenant count; the volume's stored quota is replaced.
        if (entity.getType() != QUOTADATAMODEL.ConsumingEntity.Type.VOLUME
                || !entity.getTenantId().equals(tenantId)
                || !entity.hasIdentifier()
                || entity.getIdentifier().equals(volumeId)) {
            // False keeps the walk going over all pools.
            return false;
        }
        for (QUOTADATAMODEL.Resource r : pool.getQuotaList()) {
            AtomicLong sum = volumeQuotas.get(r.getUnit());
            if (sum == null) {
                continue;
            }
            // Sums grow across pools, and the callback fires at each further pool past the limit.
            // Example: limit 100, new 60, others 30, 20, 10: fires with 110, then 120.
            long total = sum.addAndGet(r.getValue());
            long limit = tenantQuotas.get(r.getUnit());
            if (total > limit) {
                callback.onQuotaExceeded(tenantId, r.getUnit(), total, limit);
            }
        }
        return false;
    }
}
