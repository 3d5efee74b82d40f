package com.peldavik.ui.webconsole.client.data;

import com.peldavik.ui.webconsole.shared.quotas.Quota;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Interface for retrieving cached quota information.
 */
public interface QuotaRepository {
    /**
     * Returns volume quota by volume id.
     */
    @Nullable Quota getQuotaForVolume(String volumeId, String tenantId);

    /**
     * Returns the quota of a tenant by its identifier, or null if none is cached.
     */
    @Nullable Quota getQuotaForTenant(String tenantId);

    /**
     * Returns identifiers of all currently known quotas.
     */
    Collection<String> getQuotaIdentifiers();

    /**
     * Returns all cached volume, user, group and tenant quotas.
     */
    Collection<Quota> getData();
}
