package com.peldavik.metadata.volume;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.ReplicaSet;

/**
 * Completes a replica set change of a volume once the versioned record of the device is written:
 * the new replica set goes to the registry, and the caller's callback gets the registry's answer
 * (no result) or the error.
 */
class ReplicaSetCallback extends Callback {
    final VolumeBackend owner;
    final ReplicaSet replicaSet;
    final Callback callback;

    ReplicaSetCallback(VolumeBackend owner, ReplicaSet replicaSet, Callback callback) {
        this.owner = owner;
        this.replicaSet = replicaSet;
        this.callback = callback;
    }

    @Override
    public void handle(Object result) {
        // Runs after the versioned device record is written; only then is the registry told.
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Replica set of volume %s changed to %s (version %d)",
                owner.getDeviceId(), owner.getVolumeUuidString(), replicaSet.getDeviceIds(), replicaSet.getVersion());
        // The caller's callback is completed by the registry update, not here.
        owner.listener.updateReplicaSet(owner.getVolumeUuid(), replicaSet, callback);
    }

    @Override
    public void onError(Object error) {
        // On failure the registry is not updated and the error goes unchanged to the caller.
        callback.onFailure(error);
    }
}
