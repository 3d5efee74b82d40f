/*
 * Ends the orphaned-file path of ReplicaSetRepair: it receives the outcome of deleting the file,
 * records either the failure for this volume or the disk space freed, and hands the repair state
 * to the result listener.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.scrub.OperationResult;
import com.peldavik.proto.RPC;

class CleanupCallback extends Callback {
    final ReplicaSetRepair parent;

    CleanupCallback(ReplicaSetRepair parent) {
        this.parent = parent;
    }

    public void handleCleanup(OperationResult result) {
        // The device list and error list are read as parallel lists, so the error for this volume
        // sits at the same index as its config. On success the whole file size counts as cleared,
        // and state.result keeps the ORPHANED_FILE set by processState.
        if (result.getDevices().contains(parent.volumeInfo.getConfig())) {
            // cleanup failed for this device
            int deviceIndex = result.getDevices().indexOf(parent.volumeInfo.getConfig());
            parent.state.result = com.peldavik.f.volumeprogress.PlacementEvent.REPLICA_CLEANUP_FAILED;
            parent.state.errorMessage = result.getErrors().get(deviceIndex).toString();
        } else {
            parent.state.clearedDiskSpace = parent.fileInfo.getFileSize();
        }
        parent.resultListener.onSuccess(parent.state);
    }

    @Override
    public void handle(Object data) {
        handleCleanup((OperationResult) data);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse error) {
        parent.resultListener.onFailure(error);
    }

    @Override
    public void onError(Object error) {
        handleError((RPC.RPCHeader.ErrorResponse) error);
    }
}
