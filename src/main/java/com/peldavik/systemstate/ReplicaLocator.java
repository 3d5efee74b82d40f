package com.peldavik.systemstate;

import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.VOLUMECONFIGURATION;

import java.util.Collection;

/**
 * Per-volume store of the replicas and the snapshot configuration of volumes.
 */
public interface ReplicaLocator {
    /**
     * All three methods are keyed by the volume uuid, for the replicas and the snapshot
     * configuration alike.
     */
    Collection<MRCMANAGEMENT.VolumeSnapshot> getReplicas(String volumeUuid);

    void removeVolume(String volumeUuid);

    void update(String volumeUuid, VOLUMECONFIGURATION.VolumeSnapshotConfiguration snapshotConfiguration);
}
