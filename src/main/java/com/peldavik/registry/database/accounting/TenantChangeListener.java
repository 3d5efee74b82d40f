package com.peldavik.registry.database.accounting;

/**
 * Told after a transaction that created, changed or deleted a tenant has committed.
 */
public interface TenantChangeListener {

    /**
     * Also called for a deleted tenant, which by then may no longer be stored.
     */
    void onTenantChanged(String tenantId);
}
