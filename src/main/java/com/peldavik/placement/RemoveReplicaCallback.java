/*
 * Callback that, on success, counts a metadata delete on the owning task and advances it to the
 * next correction. On failure, it passes the error and the operation name to the task.
 */
package com.peldavik.placement;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

/**
 * Ends a metadata-only removal (METADATA_DELETE) and goes on with the next correction.
 */
class RemoveReplicaCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {

    final ReplicaCorrectionTask task;

    RemoveReplicaCallback(ReplicaCorrectionTask task) {
        this.task = task;
    }

    @Override
    public void handle(Void result) {
        task.metadataDeleteCounter.increment();
        task.processNext();
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // Unlike success, this path does not call processNext itself, so whether the list
        // continues depends on the task's handleError.
        task.handleError(error, "removeReplica");
    }
}
