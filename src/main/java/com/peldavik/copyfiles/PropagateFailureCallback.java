/*
 * Passes the stored failure to the task callback, whether the follow-up operation succeeds or
 * fails.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskFailure;
import com.peldavik.proto.RPC;

/** Reports the given failure whatever the outcome of the operation. */
class PropagateFailureCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final FileCopyTask taskRef;
    final TaskFailure connectFailure;
    PropagateFailureCallback(FileCopyTask _context, TaskFailure _connectFailure) {
        taskRef = _context;
        this.connectFailure = _connectFailure;
    }

    @Override public void handle(Void result) {
        taskRef.callback.onFailure(connectFailure);
    }

    @Override public void onError(RPC.RPCHeader.ErrorResponse _reason) {
        // The operation's own error is dropped; the task always sees the earlier failure.
        taskRef.callback.onFailure(connectFailure);
    }
}
