package com.peldavik.copyfiles;

import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

/**
 * Links the copied temporary file into the destination parent, mapped again at commit time. A
 * failed mapping goes through handleOperation, so the temporary file is handled first.
 */
class CommitDestinationCallback extends Callback<Long, Object> {
    final FileCopyTask task;
    final FileEntryInfo tmpFile;
    final Callback copyCallback;

    CommitDestinationCallback(FileCopyTask task, FileEntryInfo tmpFile, Callback copyCallback) {
        this.task = task;
        this.tmpFile = tmpFile;
        this.copyCallback = copyCallback;
    }

    @Override
    public void handle(Long destinationParentId) {
        // copyFileToDirectory links tmpFile under the parent just mapped, with the task's file as
        // source. Its outcome goes to copyCallback, not to this callback.
        task.metadata.copyFileToDirectory(tmpFile, destinationParentId, task.file, copyCallback);
    }

    @Override
    public void onError(Object failure) {
        // Only a MappingError carries an error type. Any other failure object is reported as an
        // internal server error, with its toString as the message.
        RPC.ErrorType errorType = failure instanceof MappingError
                ? ((MappingError) failure).error.getErrorType()
                : RPC.ErrorType.INTERNAL_SERVER_ERROR;
        task.handleOperation(tmpFile,
                new TaskFailure(TaskOperation.COMMIT_FILE_COPY, errorType, String.valueOf(failure)));
    }
}
