package com.peldavik.copyfiles;

import com.peldavik.copy.SkippedFileResult;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Creates the temporary file under the destination parent once it is mapped.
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
        task.metadata.copyFileEntry(task.file.getParentId(), destinationParentId, task.file,
                task.preserve, false, false, copyCallback);
    }

    @Override
    public void onError(Object failure) {
        if (failure instanceof MappingSkipped) {
            task.callback.onFailure(new SkippedFileResult());
            return;
        }
        MappingError error = (MappingError) failure;
        task.callback.onFailure(new TaskFailure(TaskOperation.CREATE_TMP_FILE,
                error.error.getErrorType(), error.toString()));
    }
}
