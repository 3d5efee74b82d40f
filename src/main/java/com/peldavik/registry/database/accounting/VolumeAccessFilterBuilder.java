/*
 * Collects optional criteria for a volume filter and hands them to the package-private
 * VolumeAccessFilter constructor. Each setter stores its argument and returns the builder for
 * chaining.
 */
package com.peldavik.registry.database.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AccessFilter;
import com.peldavik.common.authorization.AuthorizedPrincipal;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Builder for {@code VolumeAccessFilter} that cannot be created directly.
 */
public class VolumeAccessFilterBuilder {

    /**
     * Volumes with async replication are allowed unless the caller turns this off.
     */
    private boolean allowAsyncReplication = true;
    private String volumeName;
    private String tenantId;
    private Collection<ByteString> tenantIds;
    private Set<Long> requiredIds;
    private AuthorizedPrincipal scope;

    /**
     * Package-private constructor; outside callers obtain a builder through
     * VolumeAccessFilter.newBuilder().
     */
    VolumeAccessFilterBuilder() { }

    /**
     * Only code in this package can restrict by volume name, and a null or empty name matches any
     * volume.
     */
    VolumeAccessFilterBuilder withVolumeName(final String volumeName) {
        this.volumeName = volumeName;
        return this;
    }

    public VolumeAccessFilterBuilder withTenantIds(final Collection<ByteString> tenantIds) {
        this.tenantIds = tenantIds;
        return this;
    }

    /**
     * Matches tenant id directly without prefix matching.
     */
    public VolumeAccessFilterBuilder withTenantId(final String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public VolumeAccessFilterBuilder withRequiredIds(final Set<Long> requiredIds) {
        this.requiredIds = requiredIds;
        return this;
    }

    /**
     * @param allowAsyncReplication is by default true, specify false here to exclude volumes with async replication
     */
    public VolumeAccessFilterBuilder withAllowAsyncReplication(final boolean allowAsyncReplication) {
        this.allowAsyncReplication = allowAsyncReplication;
        return this;
    }

    /**
     * Criteria that were never set stay null, which the filter treats as unconstrained. A null
     * requiredIds becomes an empty set because the filter calls isEmpty on it directly.
     */
    public AccessFilter build() {
        return new VolumeAccessFilter(
                this.allowAsyncReplication, this.volumeName, this.tenantId, this.tenantIds, this.scope,
                this.requiredIds == null ? Collections.emptySet() : this.requiredIds);
    }
}
