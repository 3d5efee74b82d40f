package com.peldavik.metadata.mirror;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.DIRVOLUMES;

/**
 * The async replication source of a mirrored volume as the mirror's parts use it: applied to a
 * session of the local volume it ensures the volume's connection to that source (the connection the
 * stubs of mirrored files name, VolumeBackend.ensureReplicationSource) and gives its identifier.
 */
class MirrorOperation {

    private final DIRVOLUMES.AsyncReplicationSource source;

    MirrorOperation(DIRVOLUMES.AsyncReplicationSource source) {
        this.source = source;
    }

    /** Ensures the source connection within the session; returns its identifier. */
    int apply(AccessSession session) {
        // The registry targets, storage location and remote volume together name the connection
        // that is ensured.
        return session.ensureReplicationSource(source.getRemoteRegistryTargetList(),
                source.getExternalStorageLocationUuidBytes(), source.getRemoteVolumeUuid());
    }

    /** The identifier of the volume's source connection, ensured in an isolated, retried transaction. */
    int getMirrorDeviceId(VolumeBackend volume) throws ErrorResponseException {
        // executeWithRetry returns Object; the cast expects the Integer that apply gives, and
        // unboxing fails on null.
        return (Integer) new IsolatedTaskRetry(this, volume).executeWithRetry();
    }
}
