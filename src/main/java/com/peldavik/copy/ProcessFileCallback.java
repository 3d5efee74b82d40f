package com.peldavik.copy;

import com.peldavik.copyfiles.CopyFileInfo;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

/**
 * Receives the outcome of copying one file: an update on success, a task result (or the error of a
 * failed request) on failure; the task records it and counts the file as done.
 */
class ProcessFileCallback extends Callback {
    private final CopyFilesTask2 task;
    private final CopyFileInfo fileInfo;

    ProcessFileCallback(CopyFilesTask2 task, CopyFileInfo fileInfo) {
        this.task = task;
        this.fileInfo = fileInfo;
    }

    @Override
    public void handle(Object result) {
        // A result that is not a TaskUpdate must be a TaskResult failure, or the cast throws.
        if (result instanceof TaskUpdate) {
            task.handleUpdate(fileInfo, (TaskUpdate) result);
        } else {
            task.handleFailure(fileInfo, (TaskResult) result);
        }
        // Both paths count the file done exactly once, after its result is recorded.
        task.onCopyResult(fileInfo);
    }

    @Override
    public void onError(Object error) {
        // A request error is converted to a task result first; anything else must already be a
        // TaskResult.
        TaskResult failure = error instanceof RPC.RPCHeader.ErrorResponse
            ? CopyFilesTask2.toException((RPC.RPCHeader.ErrorResponse) error) : (TaskResult) error;
        task.handleFailure(fileInfo, failure);
        task.onCopyResult(fileInfo);
    }
}
