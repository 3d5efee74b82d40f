/*
 * Handles the reply to the mirrored-volume disconnect sent by VolumeDeletionTask.start and picks
 * the next phase. A true result starts the size estimate when no metrics have been collected yet,
 * and reads the metadata layout otherwise. An error fails the task, naming the disconnect step.
 */
package com.peldavik.f.deletion;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class DisconnectCallback extends Callback<Boolean, RPC.RPCHeader.ErrorResponse> {
    @Override
    public void handle(Boolean aBoolean) {
        // A false result ends the task at once, with no error message.
        if (!aBoolean) {
            listener.finish(null);
        } else if (!((FileSizeSink) owner.task.getProgressTracker()).getCollectedMetrics().hasCollectedMetrics()) {
            owner.startSizeEstimate();
        } else {
            owner.initialize();
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        owner.failTask("while disconnecting mirrored volume, if any", errorResponse);
    }

    DisconnectCallback(VolumeDeletionTask owner, TaskCallback listener) {
        this.owner = owner;
        this.listener = listener;
    }

    final TaskCallback listener;
    final VolumeDeletionTask owner;
}
