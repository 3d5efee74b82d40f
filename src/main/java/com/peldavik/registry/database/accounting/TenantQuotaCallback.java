package com.peldavik.registry.database.accounting;

import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.rpc.ErrorResponses;

/**
 * Told by {@link VolumeQuotaUpdate} when the volume quotas of a tenant add up to more than the
 * tenant's quota: the volume quota is rejected.
 */
class TenantQuotaCallback {
    private final QuotaManager quotaManager;

    TenantQuotaCallback(QuotaManager quotaManager) {
        this.quotaManager = quotaManager;
    }

    void onQuotaExceeded(String tenantId, QUOTADATAMODEL.Resource.Unit unit, long volumeQuotaSum,
                         long tenantQuotaLimit) {
        // The condition is always false, so this call reports the rejection with the unit, the
        // summed volume quotas, the tenant limit and the tenant.
        ErrorResponses.checkArgument(false,
                "Volume %s quotas (%d in total) cannot exceed tenant quota (%d) of tenant %s !",
                unit, volumeQuotaSum, tenantQuotaLimit, tenantId);
    }
}
