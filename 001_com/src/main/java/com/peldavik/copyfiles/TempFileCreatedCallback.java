package com.peldavik.copyfiles;

import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/** Copies the file data once the temporary file exists. */
class TempFileCreatedCallback extends Callback<FileEntryInfo, ErrorResponse> {
    final FileCopyTask task;

    TempFileCreatedCallback(FileCopyTask task) {
        this.task = task;
    }

    @Override
    public void handle(FileEntryInfo tmpFile) {
        task.copyData(tmpFile);
    }

    @Override
    public void onError(ErrorResponse error) {
        task.callback.onFailure(new TaskFailure(TaskOperation.CREATE_TMP_FILE,
                error.getErrorType(), error.getErrorMessage()));
    }
}
