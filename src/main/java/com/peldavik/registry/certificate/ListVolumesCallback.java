package com.peldavik.registry.certificate;

import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.registry.database.RecordVisitor;

import java.util.Set;

/**
 * Lists stored volume records, deleted ones included, into a GetVolumes response: those among
 * the requested uuids (all if none), with a replica on one of the requested devices (any if
 * none), and that the principal may list (all for a service, whose principal is null).
 */
class ListVolumesCallback implements RecordVisitor<DIRDATAMODEL.FilesystemVolume> {
    private final VolumeRegistryService registry;
    private final AuthorizedPrincipal principal;
    private final Set<ByteString> uuidFilter;
    private final Set<Long> replicaDeviceIds;
    private final DIRVOLUMES.GetVolumesResponse.Builder response;

    ListVolumesCallback(VolumeRegistryService registry, AuthorizedPrincipal principal,
                        Set<ByteString> uuidFilter, Set<Long> replicaDeviceIds,
                        DIRVOLUMES.GetVolumesResponse.Builder response) {
        this.registry = registry;
        this.principal = principal;
        this.uuidFilter = uuidFilter;
        this.replicaDeviceIds = replicaDeviceIds;
        this.response = response;
    }

    @Override
    public boolean visit(String uuid, DIRDATAMODEL.FilesystemVolume volume) {
        // An empty filter lets every record through. The match is on the uuid bytes stored in the
        // record.
        if (!uuidFilter.isEmpty() && !uuidFilter.contains(volume.getUuidBytes())) {
            return false;
        }
        if (!replicaDeviceIds.isEmpty() && !hasReplicaOnDevices(volume)) {
            return false;
        }
        // A null principal is a service and sees every volume. A user needs VOLUME_LIST on the
        // volume's tenant.
        if (principal == null
                || principal.hasPermission(Permission.VOLUME_LIST, volume.getTenantIdBytes())) {
            response.addVolume(registry.toRegisteredVolume(volume));
        }
        // All records are visited.
        return false;
    }

    /**
     * True if at least one replica lies on one of the requested devices.
     */
    private boolean hasReplicaOnDevices(DIRDATAMODEL.FilesystemVolume volume) {
        for (DIRDATAMODEL.FilesystemVolumeReplica replica : volume.getReplicaList()) {
            if (replicaDeviceIds.contains(replica.getDeviceId())) {
                return true;
            }
        }
        return false;
    }
}
