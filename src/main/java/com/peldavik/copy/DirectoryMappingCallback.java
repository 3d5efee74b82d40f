/*
 * Hands the result of DirectoryMapper.resolveRootDirectory back to FileCopyTask. On success the
 * task continues through finishIfMetricsCollected; on error the task's handleError receives a
 * description of the failed step.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class DirectoryMappingCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final FileCopyTask task;

    DirectoryMappingCallback(FileCopyTask job) {
        this.task = job;
    }
    /**
     * Continues the copy once the directory mapping is initialized.
     */
    @Override
    public void handle(Void empty) {
        task.finishIfMetricsCollected();
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        task.handleError("initializing directory mapping.",
                errorResponse);
    }
}
