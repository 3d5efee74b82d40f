/*
 * Continues a file task once its data copy ends: success moves on to committing the file, and
 * failures are sorted by kind before being reported or retried.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskResult;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;

/** Handles the result of copying the file data. */
class CopyResultCallback extends Callback<COPYWORKER.CopyResult, TaskResult> {
    final FileCopyTask taskRef;
    final FileEntryInfo fileInfo;
    CopyResultCallback(FileCopyTask _context, FileEntryInfo _fileInfo) {
        this.taskRef = _context;
        this.fileInfo = _fileInfo;
    }

    @Override public void handle(COPYWORKER.CopyResult r) {
        taskRef.commit(fileInfo);
    }

    @Override public void onError(TaskResult reason) {
        // Results that are not TaskFailure carry no error response and go straight to the task
        // callback.
        if (!(reason instanceof TaskFailure)) {
            taskRef.callback.onFailure(reason);
            return;
        }
        TaskFailure failure = (TaskFailure) reason;
        RPC.RPCHeader.ErrorResponse errorResponse = failure.getErrorResponse();
        // ENTITY_IN_USE means another party holds the file. A recode then needs nothing further,
        // while other actions restart through a metadata refresh.
        if (errorResponse.getErrorType() == RPC.ErrorType.ENTITY_IN_USE) {
            if (this.taskRef.action.getAction() == FileActionType.RECODE) {
                this.taskRef.callback.onSuccess(new TaskUpdate(UpdateType.NO_ACTION_REQUIRED));
                return;
            }
            taskRef.updateMetadata();
            return;
        }

        // All remaining failures are left to the task, which gets the file info for its decision.
        taskRef.handleOperation(fileInfo, failure);
        return;
    }
}
