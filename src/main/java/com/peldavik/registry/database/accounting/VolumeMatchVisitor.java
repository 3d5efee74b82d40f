/*
 * Filters registry records before passing volumes to a delegate visitor. Records without a volume,
 * deleted volumes (unless includeDeleted is set) and volumes failing the device, tenant or
 * volume-id criteria are skipped with a result of false. Only a matching volume reaches the
 * delegate, and the delegate's return value becomes the visit's result.
 */
package com.peldavik.registry.database.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL.UuidRecord;
import com.peldavik.registry.database.RecordVisitor;

import java.util.Collection;

class VolumeMatchVisitor implements RecordVisitor<UuidRecord> {

    final boolean includeDeleted;
    /**
     * All three collections must be non-null, and an empty one means no constraint on that
     * attribute.
     */
    final Collection<Long> deviceIds;
    final Collection<ByteString> tenantIds;
    final Collection<ByteString> volumeIds;
    final RecordVisitor<FilesystemVolume> delegate;
    final VolumeDatabase registry;

    VolumeMatchVisitor(final VolumeDatabase registry, final boolean includeDeleted, final Collection<Long> deviceIds,
            final Collection<ByteString> tenantIds, final Collection<ByteString> volumeIds,
            final RecordVisitor<FilesystemVolume> delegate) {
        this.registry = registry;
        this.includeDeleted = includeDeleted;
        this.deviceIds = deviceIds;
        this.tenantIds = tenantIds;
        this.volumeIds = volumeIds;
        this.delegate = delegate;
    }

    @Override
    public boolean visit(final String key, final UuidRecord r) {
        if (!r.hasVolume()) {
            return false;
        }
        final FilesystemVolume volume = r.getVolume();
        if (!this.includeDeleted && volume.getDeleted()) {
            return false;
        }
        // A volume matches if any one of its replicas sits on a listed device: device set {5}
        // matches a volume with replicas on devices 3 and 5.
        if (!this.deviceIds.isEmpty()) {
            boolean one_device_matches = false;
            for (final FilesystemVolumeReplica replica : volume.getReplicaList()) {
                if (this.deviceIds.contains(replica.getDeviceId())) {
                    one_device_matches = true;
                    break;
                }
            }
            if (!one_device_matches) {
                return false;
            }
        }
        // Tenant and volume ids are compared as raw bytes.
        if (!this.tenantIds.isEmpty() && !this.tenantIds.contains(volume.getTenantIdBytes())) {
            return false;
        }
        if (!this.volumeIds.isEmpty() && !this.volumeIds.contains(volume.getUuidBytes())) {
            return false;
        }
        return this.delegate.visit(key, volume);
    }
}
