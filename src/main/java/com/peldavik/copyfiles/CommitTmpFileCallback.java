/*
 * Handles the outcome of moving a finished temporary copy into its final place for an S3 copy
 * task. A success reports a FINISHED update to the task's callback. A failure becomes a
 * COMMIT_TMP_FILE task failure whose message names the file and keeps the server's error type.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CommitTmpFileCallback extends Callback<Void, ErrorResponse> {
    final S3CopyTask task;
    final FileEntryInfo file;

    CommitTmpFileCallback(S3CopyTask task, FileEntryInfo file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void handle(Void result) {
        task.callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
    }

    @Override
    public void onError(ErrorResponse error) {
        // The message tells the operator the target may be left over, so it must be deleted by
        // hand or overwritten by a new task run.
        String message = "Failed to move " + file.getName().toStringUtf8() + ". "
                         + "Delete manually or overwrite with a new task run, if possible. "
                         + "Reason: " + error.getErrorMessage();
        task.callback.onFailure(new TaskFailure(TaskOperation.COMMIT_TMP_FILE, error.getErrorType(),
                                                message));
    }
}
