package com.peldavik.copyfiles;

import com.peldavik.copy.SkippedFileResult;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Routes the file once its parent directory is mapped to the destination. Entries of locked temp
 * directories are skipped; a failed mapping fails the file.
 */
class FileSetupListener extends Callback<Void, Object> {
    final FileCopyTask task;

    FileSetupListener(FileCopyTask task) {
        this.task = task;
    }

    @Override
    public void handle(Void ignored) {
        task.route();
    }

    @Override
    public void onError(Object failure) {
        // Skipped entries end the file as skipped, not as failed.
        if (failure instanceof MappingSkipped) {
            task.callback.onFailure(new SkippedFileResult());
            return;
        }
        // Any other failure must be a MappingError. It is reported as a CREATE_TMP_FILE failure,
        // because the temporary file is never created.
        MappingError error = (MappingError) failure;
        task.callback.onFailure(new TaskFailure(TaskOperation.CREATE_TMP_FILE,
                error.error.getErrorType(), error.toString()));
    }
}
