/*
 * Handles the outcome of the cleanup that follows a replica removal. It reaches the corrector
 * through parent.parent and compares the removed device with the source device. Depending on that
 * comparison and the outcome, it either passes the new descriptor back into advance, so the next
 * correction runs, or ends the file's repair with a result.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;

class RemoveCleanupCallback extends Callback {
    final RemoveReplicaCallback parent;
    final MRCMANAGEMENT.RemoveReplicaResponse response;

    RemoveCleanupCallback(RemoveReplicaCallback parent,
            MRCMANAGEMENT.RemoveReplicaResponse response) {
        this.parent = parent;
        this.response = response;
    }

    /**
     * Disk space counts only when the removed replica was on the device being drained or
     * rebalanced.
     */
    public void handleCleanupSuccess(Void unused) {
        // Assigns rather than adds, so the result holds one file's estimated size, not a running
        // sum.
        if (parent.deviceId == parent.parent.sourceDeviceId) {
            parent.parent.result.clearedDiskSpace = parent.parent.stripe.getEstimatedFileSize();
        }
        parent.parent.advance(response.getFileStorageDescriptor());
    }

    /**
     * A cleanup failure matters only for the source device; on other devices the corrector goes
     * on.
     */
    public void handleCleanupError(RPC.RPCHeader.ErrorResponse error) {
        if (parent.deviceId == parent.parent.sourceDeviceId) {
            parent.parent.result.status = PlacementEvent.REPLICA_CLEANUP_FAILED;
            parent.parent.result.errorMessage = error.getErrorMessage() + " / " + error.getErrorType();
            // Ends the repair through onSuccess with a failure status rather than onFailure, and
            // no further corrections are applied.
            parent.parent.listener.onSuccess(parent.parent.result);
        } else {
            parent.parent.advance(response.getFileStorageDescriptor());
        }
    }

    @Override
    public void handle(Object data) {
        handleCleanupSuccess((Void) data);
    }

    @Override
    public void onError(Object error) {
        handleCleanupError((RPC.RPCHeader.ErrorResponse) error);
    }
}
