/*
 * Finishes the rollback of a failed S3 copy step. Whether the cleanup call succeeds or fails, the
 * task reports the original failure, so the caller always sees what went wrong first.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskFailure;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class OperationResultCallback extends Callback<Void, ErrorResponse> {
    final S3CopyTask task;
    final TaskFailure operation;

    OperationResultCallback(S3CopyTask task, TaskFailure operation) {
        this.task = task;
        this.operation = operation;
    }

    @Override
    public void handle(Void result) {
        // The cleanup result is dropped on purpose; only the stored failure is reported.
        task.callback.onFailure(operation);
    }

    @Override
    public void onError(ErrorResponse error) {
        task.callback.onFailure(operation);
    }
}
