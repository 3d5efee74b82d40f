/*
 * Decides whether one volume passes a set of criteria: tenant id string, tenant id bytes, async
 * replication, volume name and replica devices. Checks run in that order, and the first failing
 * one rejects the volume. A criterion left null or empty imposes no constraint, except
 * requiredIds, which must be non-null and is empty when unconstrained.
 */
package com.peldavik.registry.database.accounting;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AccessFilter;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.TenantResource;
import com.peldavik.systemstate.AbstractVolume;

import java.util.Collection;
import java.util.Set;

/**
 * Applies filter rules to a volume, if rules are not sufficient then access will get denied.
 * Usually created through filter builder.
 */
public class VolumeAccessFilter implements AccessFilter {

    /**
     * When false, volumes that have an async replication source are rejected.
     */
    private final boolean allowAsyncReplication;

    private final String volumeName;
    private final String tenantId;
    private final Collection<ByteString> tenantIds;
    @SuppressWarnings("unused")
    private final AuthorizedPrincipal scope;
    /**
     * Never null when built through the builder, which substitutes an empty set.
     */
    private final Set<Long> requiredIds;

    VolumeAccessFilter(final boolean allowAsyncReplication, final String volumeName, final String tenantId,
            final Collection<ByteString> tenantIds, final AuthorizedPrincipal scope, final Set<Long> requiredIds) {
        this.allowAsyncReplication = allowAsyncReplication;
        this.volumeName = volumeName;
        this.tenantId = tenantId;
        this.tenantIds = tenantIds;
        this.scope = scope;
        this.requiredIds = requiredIds;
    }

    @Override
    public boolean matches(final TenantResource requestContext) {
        // The request context must be an AbstractVolume; any other TenantResource fails with
        // ClassCastException.
        final AbstractVolume volume = (AbstractVolume) requestContext;
        if (tenantId != null && !volume.getTenantId().equals(tenantId)) {
            return false;
        }
        // Compared as raw bytes against the volume's tenant id bytes. The string filter and the
        // byte filter can both be set, and then both must pass.
        if (tenantIds != null && !tenantIds.contains(volume.getTenantIdBytes())) {
            return false;
        }
        if (!allowAsyncReplication && volume.hasAsyncReplicationSource()) {
            return false;
        }
        if (!Strings.isNullOrEmpty(volumeName) && !volumeName.equals(volume.getName())) {
            return false;
        }
        // Example: requiredIds {4, 7} with replicas on devices 2 and 7 passes at device 7, while
        // replicas on devices 2 and 3 fail.
        if (!requiredIds.isEmpty()) {
            // at least one device id needs to match
            boolean atLeastOneDeviceIdMatch = false;
            for (final long deviceId : volume.getReplicaDeviceIds()) {
                if (requiredIds.contains(deviceId)) {
                    atLeastOneDeviceIdMatch = true;
                    break;
                }
            }
            if (!atLeastOneDeviceIdMatch) {
                return false;
            }
        }
        return true;
    }

    public static VolumeAccessFilterBuilder newBuilder() {
        return new VolumeAccessFilterBuilder();
    }
}
