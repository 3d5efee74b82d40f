/*
 * Turns the outcome of committing a recoded file into a result for the owning task. OK finishes
 * the task, and a timestamp mismatch hands control back to the task to refresh its metadata. An
 * RPC error becomes a COMMIT_FILE_RECODE failure whose message names the file.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.proto.RPC;

/** Handles the result of committing a recoded file. */
class CommitRecodeCallback extends Callback<CommitRecodeResult, RPC.RPCHeader.ErrorResponse> {
    final FileEntryInfo fileInfo;
    final FileCopyTask taskRef;
    CommitRecodeCallback(FileCopyTask _context, FileEntryInfo _fileInfo) {
        this.taskRef = _context;
        this.fileInfo = _fileInfo;
    }

    @Override public void handle(CommitRecodeResult _response) {
        switch (_response) {
            case OK:
                taskRef.callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
                break;
            case TIMESTAMPS_MISMATCH:
                // The task reacts to the mismatch itself, so no result is reported to its callback
                // here.
                taskRef.updateMetadata();
                break;
            default:
                // Any other result value throws to the caller instead of reaching the task
                // callback.
                throw new UnsupportedOperationException("Unknown commit recoded file result: " + _response);
        }
    }

    @Override public void onError(RPC.RPCHeader.ErrorResponse _reason) {
        // The file name is decoded from UTF-8 bytes so that the user sees which file may be left
        // behind.
        String msg = "Failed to recode " + fileInfo.getName().toStringUtf8() +
                ". Delete manually or overwrite with a new task run, if possible. Reason: " +
                _reason.getErrorMessage();
        taskRef.callback.onFailure(new TaskFailure(TaskOperation.COMMIT_FILE_RECODE, _reason.getErrorType(), msg));
    }
}
