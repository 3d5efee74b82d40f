/*
 * Receives the outcome of the asynchronous log purge started after a checkpoint is registered.
 * Success needs nothing, and an error only produces a warning with the task's prefix and LSN,
 * leaving the checkpoint itself successful.
 */
package com.peldavik.checkpoint;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logMessage;

/**
 * Purge success needs no action; errors are logged with the task's prefix and LSN.
 */
class PurgeCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final CheckpointTask task;

    PurgeCallback(CheckpointTask task) {
        this.task = task;
    }

    @Override
    public void handle(Void result) {
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        // Reads the task's package-visible fields directly.
        logMessage(LEVEL_WARN, this, "(d:%s) could not purge logs up to LSN %s: %s",
                task.logPrefix, task.lsn, errorResponse.getErrorMessage());
    }
}
