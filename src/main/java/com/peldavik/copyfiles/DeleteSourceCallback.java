/*
 * Reports the outcome of a commit step reached through a CommitCallback, using that callback's
 * task for results. OK finishes the task. A timestamp mismatch is reported as a failure carrying a
 * TimestampsMismatchEvent with no payload, not retried as CommitRecodeCallback does. RPC errors
 * become COMMIT_FILE_COPY failures.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.TimestampsMismatchEvent;
import com.peldavik.copy.UpdateType;
import com.peldavik.proto.RPC;

/** Handles the result of committing a file copy. */
class DeleteSourceCallback extends Callback<CommitRecodeResult, RPC.RPCHeader.ErrorResponse> {
    final CommitCallback taskContext;

    DeleteSourceCallback(CommitCallback context) {
        this.taskContext = context;
    }

    @Override public void handle(CommitRecodeResult _result) {
        switch (_result) {
            case OK :
                taskContext.task.callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
                break;
            case TIMESTAMPS_MISMATCH :
                taskContext.task.callback.onFailure(new TimestampsMismatchEvent(null));
                break;
            default:
                throw new UnsupportedOperationException("Unknown result: " + _result);
        }
    }

    @Override public void onError(RPC.RPCHeader.ErrorResponse _reason) {
        String msg = "Failed to delete. Delete manually or retry task, if possible. Reason: " + _reason.getErrorMessage();
        // Reported under COMMIT_FILE_COPY, with the server message appended to the user hint.
        taskContext.task.callback.onFailure(new TaskFailure(TaskOperation.COMMIT_FILE_COPY, _reason.getErrorType(), msg));
    }
}
