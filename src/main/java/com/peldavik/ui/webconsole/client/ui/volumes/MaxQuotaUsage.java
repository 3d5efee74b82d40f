/*
 * Pairs a maximum quota usage value with the quota resource type it refers to. Both are set once
 * in the constructor and are only read afterwards through getters, since there are no setters.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

import javax.annotation.Nonnull;

/**
 * Stores a maximum quota usage together with its quota resource type.
 */
public class MaxQuotaUsage {

    @Nonnull
    private Double maxQuotaUsage;
    private QuotaResource.Type resourceType;

    public MaxQuotaUsage(Double maxQuotaUsage, QuotaResource.Type resourceType) {
        this.maxQuotaUsage = maxQuotaUsage;
        this.resourceType = resourceType;
    }

    public Double getMaxQuotaUsage() {
        return maxQuotaUsage;
    }

    public QuotaResource.Type getResourceType() {
        return resourceType;
    }
}
