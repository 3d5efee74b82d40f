/*
 * Deferred add-replica request: when run, it asks replicaOperations to add deviceId to the
 * corrector's stripe, using the version of the replica set captured at construction as the
 * expected version, and hands the outcome to listener.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.FILEDATAMODEL;

class AddReplicaAction implements Runnable {
    final ReplicaSetCorrector parent;
    final FILEDATAMODEL.ReplicaSet replicaSet;
    final long deviceId;
    final Callback listener;

    AddReplicaAction(ReplicaSetCorrector parent, FILEDATAMODEL.ReplicaSet replicaSet,
            long deviceId, Callback listener) {
        this.parent = parent;
        this.replicaSet = replicaSet;
        this.deviceId = deviceId;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The version comes from the stored replicaSet, not a fresh lookup, so it is the set the
        // corrector saw before placement.
        parent.replicaOperations.addReplica(parent.stripe.getVolumeId(),
                parent.stripe.getGlobalFileId(),
                parent.stripe.getSegmentOffset(),
                parent.stripe.getStripeId(), replicaSet.getVersion(), deviceId,
                parent.operationContext, listener);
    }
}
