package com.peldavik.data.replication2;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Binds one replica target to the owner's shared counter.
 */
class BackupResultCallback extends Callback {

    final DeviceTarget target;

    final EpochInitializer owner;

    BackupResultCallback(EpochInitializer owner,
            DeviceTarget target) {
        this.owner = owner;
        this.target = target;
    }

    /**
     * Forwards a success to the replica callback of the owner.
     *
     * @param success
     */
    public void onBackupSuccess(Void success) {
        owner.replicaCallback.onSuccess(success);
    }

    /**
     * Records the failure for the target and forwards it to the replica
     * callback of the owner.
     * @param error
     */
    public void onBackupFailure(ErrorResponse error) {
        // Recorded before forwarding, so the error state exists by the time the counter may
        // complete the owner.
        owner.recordFailure(target, error);
        owner.replicaCallback.onFailure(error);
    }

    @Override
    public void handle(Object o) {
        onBackupSuccess((Void) o);
    }

    @Override
    public void onError(Object o) {
        onBackupFailure((ErrorResponse) o);
    }
}
