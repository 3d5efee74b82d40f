package com.peldavik.metadata.volume;

import com.google.protobuf.ByteString;
import com.peldavik.db.replication.ReplicaRole2;
import com.peldavik.db.replication.ReplicaStateChange;
import com.peldavik.db.replication.ReplicaStateListener;

/**
 * Listens to the replica state changes of the databases of one device: a volume database that
 * becomes a backup there loses its backend on this device, so requests go to the new primary.
 */
class DeviceReplicaStateListener implements ReplicaStateListener {

    final VolumeMapper owner;
    final long deviceId;

    DeviceReplicaStateListener(VolumeMapper owner, long deviceId) {
        this.owner = owner;
        this.deviceId = deviceId;
    }

    @Override
    public void onStateChange(ReplicaStateChange state) {
        // Both backup roles close the backend on this device. Every other role, primary included,
        // leaves it open.
        if (state.getRole() == ReplicaRole2.BACKUP || state.getRole() == ReplicaRole2.BACKUP_SYNCING) {
            // The database name is taken as the volume key in its UTF-8 bytes, the form
            // closeVolumeBackend looks volumes up by.
            owner.closeVolumeBackend(deviceId, ByteString.copyFromUtf8(state.getDatabaseName()),
                    "replica became " + state.getRole());
        }
    }
}
