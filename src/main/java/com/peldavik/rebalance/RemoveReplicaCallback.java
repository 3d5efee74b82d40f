/*
 * Handles the reply to removing a replica from the metadata for a replica-set corrector. Every
 * reply first increments the corrector's delete counter, even one carrying a correction. With a
 * correction, the result holding it goes to the listener and no data is deleted. Otherwise, the
 * placer deletes the replica's data by comparing the set captured at construction with the set in
 * the returned descriptor, and RemoveCleanupCallback continues. Errors go to the corrector's
 * handleError.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.mrc.placement.ConditionResult;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;

class RemoveReplicaCallback extends Callback {
    final ReplicaSetCorrector parent;
    final FILEDATAMODEL.ReplicaSet replicaSet;
    final long deviceId;

    RemoveReplicaCallback(ReplicaSetCorrector parent, FILEDATAMODEL.ReplicaSet set, long deviceId) {
        this.parent = parent;
        this.replicaSet = set;
        this.deviceId = deviceId;
    }

    /**
     * After the metadata change, data on the removed device is deleted before the corrector moves
     * on.
     */
    public void handleRemoveReplicaResponse(ConditionResult result) {
        parent.deleteCounter.increment();
        if (result.hasCorrection()) {
            parent.result.correction = result.getCorrection();
            parent.listener.onSuccess(parent.result);
        } else {
            MRCMANAGEMENT.RemoveReplicaResponse response =
                    (MRCMANAGEMENT.RemoveReplicaResponse) result.getResponse();
            // Passes the old and new replica sets so the limiter can work out which device lost
            // its replica.
            parent.replicaPlacer.deleteReplica(parent.stripe, replicaSet,
                    parent.stripe.getReplicaSet(response.getFileStorageDescriptor()),
                    parent.operationContext, true, parent.groupId,
                    new RemoveCleanupCallback(this, response));
        }
    }

    @Override
    public void handle(Object result) {
        handleRemoveReplicaResponse((ConditionResult) result);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse error) {
        parent.handleError(error);
    }

    /**
     * The cast means an error of any other type throws a ClassCastException instead of reaching
     * the corrector.
     */
    @Override
    public void onError(Object error) {
        handleError((RPC.RPCHeader.ErrorResponse) error);
    }
}
