/*
 * Decides what to do after a temporary target file entry has been created for an S3 copy. The
 * target state in the response picks the path: a new copy, no work, or a failure.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.proto.MRCEXTENDED.CreateTmpFileResponse.TargetFileState;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CreateTmpFileCallback extends Callback<FileEntryInfo, ErrorResponse> {

    final S3CopyTask task;

    CreateTmpFileCallback(S3CopyTask task) {
        this.task = task;
    }

    @Override
    public void handle(FileEntryInfo result) {
        // Recoding is not expected in an S3 copy; this is checked only when assertions are
        // enabled.
        assert result.getTargetFileState() != TargetFileState.EXISTING_FOR_RECODING;
        // Only a target that does not exist yet leads to a data transfer into the temporary entry.
        if (result.getTargetFileState() == TargetFileState.NOT_EXISTING) {
            task.copyData(result);
        } else if (S3CopyTask.existingTargetStates.contains(result.getTargetFileState())) {
            task.callback.onSuccess(new TaskUpdate(UpdateType.NO_ACTION_REQUIRED));
        } else {
            // Any other state, for example one added to the enum later, is reported with
            // INVALID_STATE, and the state is named in the message.
            task.callback.onFailure(new TaskFailure(TaskOperation.CREATE_TMP_FILE,
                                                    RPC.ErrorType.INVALID_STATE,
                                                    "Unexpected tmp file creation response "
                                                     + result.getTargetFileState()
                                                     + " during copy from S3"));
        }
    }

    @Override
    public void onError(ErrorResponse error) {
        // Creation errors keep the server's error type and message under the CREATE_TMP_FILE
        // operation.
        task.callback.onFailure(new TaskFailure(TaskOperation.CREATE_TMP_FILE, error.getErrorType(),
                                                error.getErrorMessage()));
    }
}
