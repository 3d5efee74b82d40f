/*
 * Finishes one replica addition for the corrector reached through parent.parent, writing into its
 * shared FileMoveResult and then either advancing to the next correction or ending the run through
 * its listener.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class AddReplicaResultCallback extends Callback {
    final AddReplicaCallback parent;
    final MRCMANAGEMENT.AddReplicaResponse response;

    AddReplicaResultCallback(AddReplicaCallback parent,
            MRCMANAGEMENT.AddReplicaResponse response) {
        this.parent = parent;
        this.response = response;
    }

    /**
     * Records the added device, then advances with the descriptor from the stored
     * AddReplicaResponse, so the next version check compares against it.
     */
    public void handleAddSuccess(Void unused) {
        parent.parent.result.deviceIds.add(parent.deviceId);
        parent.parent.advance(response.getFileStorageDescriptor());
    }

    public void handleAddError(IOException error) {
        // Every error branch reports through onSuccess, so the failure is folded into result flags
        // rather than propagated. An identity match with the shared inaccessible sentinel marks
        // the file retriable, and an outdated replica set marks it unrecoverable.
        if (error == com.peldavik.f.scrub.ReplicaSetOperations.inaccessibleError) {
            parent.parent.result.retriable = true;
        } else if (ErrorResponses.fromIOException(error)
                .getErrorType() == RPC.ErrorType.REPLICA_SET_OUTDATED) {
            parent.parent.result.unrecoverable = true;
        } else {
            parent.parent.result.status = PlacementEvent.REPLICA_PLACING_FAILED;
            parent.parent.result.errorMessage = error.toString();
        }
        parent.parent.listener.onSuccess(parent.parent.result);
    }

    @Override
    public void handle(Object data) {
        handleAddSuccess((Void) data);
    }

    @Override
    public void onError(Object error) {
        handleAddError((IOException) error);
    }
}
