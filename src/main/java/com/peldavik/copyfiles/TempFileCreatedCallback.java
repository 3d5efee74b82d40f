package com.peldavik.copyfiles;

import com.peldavik.copy.CreateFileError;
import com.peldavik.copy.SkippedFileResult;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior;
import com.peldavik.proto.MRCEXTENDED.CreateTmpFileResponse.TargetFileState;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

/**
 * Copies the file data once the temporary file exists, unless the destination already holds the
 * file: a file in sync needs nothing, and an existing one is replaced only as the job's create
 * behavior allows (a newer target is skipped unless it is to be overwritten).
 */
class TempFileCreatedCallback extends Callback<FileEntryInfo, ErrorResponse> {
    final FileCopyTask task;

    TempFileCreatedCallback(FileCopyTask task) {
        this.task = task;
    }

    /**
     * The order of the checks matters. A file in sync needs no action even under
     * FAIL_IF_FILE_EXISTS, and that behavior fails before a newer target is counted as skipped.
     */
    @Override
    public void handle(FileEntryInfo tmpFile) {
        TargetFileState state = tmpFile.getTargetFileState();
        if (state == TargetFileState.EXISTING_IN_SYNC) {
            task.callback.onSuccess(new TaskUpdate(UpdateType.NO_ACTION_REQUIRED));
            return;
        }
        // Only these two states count as an existing target. Any other state, including
        // EXISTING_SOURCE_NEWER under a behavior other than FAIL_IF_FILE_EXISTS, goes on to copy
        // the data.
        boolean targetExists = state == TargetFileState.EXISTING_TARGET_NEWER
                || state == TargetFileState.EXISTING_SOURCE_NEWER;
        if (targetExists && task.createBehavior == CreateBehavior.FAIL_IF_FILE_EXISTS) {
            task.callback.onFailure(new CreateFileError(ErrorResponses.getErrorResponse(
                    RPC.ErrorType.INVALID_ARGUMENTS, "File " + task.file.getObjectName().toStringUtf8()
                            + " exists on the destination")));
            return;
        }
        if (state == TargetFileState.EXISTING_TARGET_NEWER
                && task.createBehavior != CreateBehavior.OVERWRITE_EXISTING_FILE) {
            // A skip is reported through onFailure with a SkippedFileResult, not as a success, and
            // is counted as well.
            FileCopyTask.FILES_SKIPPED_TARGET_NEWER.increment();
            task.callback.onFailure(new SkippedFileResult());
            return;
        }
        task.copyData(tmpFile);
    }

    /**
     * A failed creation of the temporary file is reported as a task failure of CREATE_TMP_FILE,
     * keeping the server's error type and message.
     */
    @Override
    public void onError(ErrorResponse error) {
        task.callback.onFailure(new TaskFailure(TaskOperation.CREATE_TMP_FILE,
                error.getErrorType(), error.getErrorMessage()));
    }
}
