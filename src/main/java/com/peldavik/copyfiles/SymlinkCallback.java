/*
 * Finishes the task when the symlink operation succeeds. An EAGAIN errno sends the task back to
 * routing, and any other error becomes a SYMLINK failure.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.proto.RPC;

/** Handles the result of the symlink operation. */
class SymlinkCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final FileCopyTask taskRef;
    SymlinkCallback(FileCopyTask _context) {
        this.taskRef = _context;
    }

    @Override public void handle(Void ignored) {
        taskRef.callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
    }

    @Override public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        // Only an ERRNO error carrying EAGAIN is retried. route() runs the task again, and no
        // result is reported for this attempt.
        if (errorResponse.getErrorType() == RPC.ErrorType.ERRNO &&
            errorResponse.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_EAGAIN) {
            // EAGAIN: try again
            taskRef.route();
            return;
        }
        // The server's error type and message are passed on unchanged.
        taskRef.callback.onFailure(new TaskFailure(
                TaskOperation.SYMLINK,
                errorResponse.getErrorType(),
                errorResponse.getErrorMessage()));
    }
}
