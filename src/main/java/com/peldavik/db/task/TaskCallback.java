/*
 * Links a ReplicationTask's completion to its caller's callback. The untyped handle and onError
 * entry points cast their argument and call succeeded or failed. Both mark the task complete
 * before forwarding, and failed also logs a warning first.
 */
package com.peldavik.db.task;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class TaskCallback extends Callback {
    final Callback callback;
    final ReplicationTask task;

    TaskCallback(ReplicationTask task, Callback callback) {
        super();
        this.task = task;
        this.callback = callback;
    }

    public void succeeded(Void result) {
        // complete() runs first, so the task state is final and awaitFinished waiters are woken
        // before the outer callback sees the result.
        task.complete();
        callback.onSuccess(result);
    }

    public void failed(RPC.RPCHeader.ErrorResponse errorResponse) {
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "(d:%s) Task %s for database %s failed: %s",
                task.localDevice, task.taskName, task.databaseName, errorResponse.getErrorMessage());
        task.complete();
        callback.onFailure(errorResponse);
    }

    @Override
    public void handle(Object result) {
        succeeded((Void) result);
    }

    @Override
    public void onError(Object errorResponse) {
        failed((RPC.RPCHeader.ErrorResponse) errorResponse);
    }
}
