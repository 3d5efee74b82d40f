/*
 * Holds what ReplicaCorrectionTask.deleteReplica needs to finish a replica deletion later: the
 * replica set seen when the step began, the device to drop, and the callback for the step's
 * result. deleteReplica passes it to startPlacement. When run, it sends one removeReplica request
 * for the task's stripe, and the callback receives the outcome.
 */
package com.peldavik.placement;

import com.peldavik.proto.RPC;
import com.peldavik.proto.FILEDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.FILEDATAMODEL.ReplicaSet;

/**
 * Runs after a reset placement succeeds and removes the deleted device from the metadata.
 */
class DeferredReplicaWrite implements Runnable {

    @Override
    public void run() {
        // Uses the version of the replica set captured at construction, not the task's current
        // state. The volume id string is sent as UTF-8 bytes.
        outer.metadataClient.removeReplica(ByteString.copyFromUtf8(outer.replicaState.stripe.getVolumeId()),
                                   outer.replicaState.stripe.getFileId(),
                                   outer.replicaState.stripe.getSegmentOffset(),
                                   outer.replicaState.stripe.getStripeId(), replicaSet.getVersion(), deviceId,
                                   callback);
    }

    DeferredReplicaWrite(final ReplicaCorrectionTask outer,
            final FILEDATAMODEL.ReplicaSet replicaSet,
            final long deviceId, final Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
        this.outer = outer;
        this.replicaSet = replicaSet;
        this.deviceId = deviceId;
        this.callback = callback;
    }


    final FILEDATAMODEL.ReplicaSet replicaSet;
    final long deviceId;
    final Callback<Void, RPC.RPCHeader.ErrorResponse> callback;
    final ReplicaCorrectionTask outer;
}
