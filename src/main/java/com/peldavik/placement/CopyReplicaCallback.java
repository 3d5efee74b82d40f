/*
 * Holds everything needed for a metadata addReplica call and sends it only when run() is invoked.
 * The result goes to the given callback.
 */
package com.peldavik.placement;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.RPC;

/**
 * Runs after the first reset placement of a copy and adds the replica on the new device to the
 * metadata.
 */
class CopyReplicaCallback implements Runnable {

    final ReplicaCorrectionTask task;
    /**
     * The version of this captured set is what gets sent, not a version read from the task at run
     * time.
     */
    final FILEDATAMODEL.ReplicaSet replicaSet;
    final long deviceId;
    final Callback<Void, RPC.RPCHeader.ErrorResponse> callback;

    CopyReplicaCallback(ReplicaCorrectionTask task, FILEDATAMODEL.ReplicaSet replicaSet,
            long deviceId, Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
        this.task = task;
        this.replicaSet = replicaSet;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The stripe fields are read from task.replicaState when run() is called, not when the
        // object is built.
        task.metadataClient.addReplica(ByteString.copyFromUtf8(task.replicaState.stripe.getVolumeId()),
                task.replicaState.stripe.getFileId(),
                task.replicaState.stripe.getSegmentOffset(),
                task.replicaState.stripe.getStripeId(), replicaSet.getVersion(),
                deviceId, callback);
    }
}
