/*
 * Receives the result of a data copy dispatched by S3CopyTask.copyData. On success it starts the
 * commit of the temporary file.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskResult;
import com.peldavik.proto.COPYWORKER;

class CopyOperationCallback extends Callback<COPYWORKER.CopyResult, TaskResult> {
    final S3CopyTask task;
    final FileEntryInfo operation;

    CopyOperationCallback(S3CopyTask task, FileEntryInfo operation) {
        this.task = task;
        this.operation = operation;
    }

    @Override
    public void handle(COPYWORKER.CopyResult result) {
        task.commitTmpFile(operation);
    }

    @Override
    public void onError(TaskResult errorResponse) {
        // A plain TaskResult is reported as it stands. A TaskFailure goes to dispatchOperation,
        // which may roll back the temporary copy before reporting it.
        if (!(errorResponse instanceof TaskFailure)) {
            task.callback.onFailure(errorResponse);
        } else {
            task.dispatchOperation(operation, (TaskFailure) errorResponse);
        }
    }
}
