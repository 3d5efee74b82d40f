package com.peldavik.copyfiles;

import com.peldavik.copy.SkippedFileResult;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Creates the temporary file for the destination parent once it is mapped.
 */
class DestinationMappedCallback extends Callback<Long, Object> {
    final FileCopyTask task;
    final Callback copyCallback;

    DestinationMappedCallback(FileCopyTask task, Callback copyCallback) {
        this.task = task;
        this.copyCallback = copyCallback;
    }

    @Override
    public void handle(Long destinationParentId) {
        // The temporary file goes to the task's temporary directory and is committed under the
        // mapped parent; with changeOwnership (preserve) the source's ACL and ownership are dropped.
        task.metadata.copyFileEntry(destinationParentId, task.parentId, task.file,
                task.preserve, false, false, copyCallback);
    }

    @Override
    public void onError(Object failure) {
        // A skipped mapping skips the file instead of failing it.
        if (failure instanceof MappingSkipped) {
            task.callback.onFailure(new SkippedFileResult());
            return;
        }
        // Any failure other than MappingSkipped is cast to MappingError. Another type throws
        // ClassCastException.
        MappingError error = (MappingError) failure;
        // Reported as a CREATE_TMP_FILE failure, since the temporary file was never created.
        task.callback.onFailure(new TaskFailure(TaskOperation.CREATE_TMP_FILE,
                error.error.getErrorType(), error.toString()));
    }
}
