/*
 * Callback for creating the temporary file a remote copy writes into. On success it passes the new
 * entry to the owning SingleFileCopy to fetch the data. On failure it ends that copy through the
 * owner's callback.
 */
package com.peldavik.copyfiles;

import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/** Pulls the external data once the temporary file exists. */
class PullTempFileCallback extends Callback<FileEntryInfo, ErrorResponse> {
    final SingleFileCopy owner;

    PullTempFileCallback(SingleFileCopy owner) {
        this.owner = owner;
    }

    @Override
    public void handle(FileEntryInfo tmpFile) {
        owner.copyFromRemote(tmpFile);
    }

    @Override
    public void onError(ErrorResponse error) {
        // The failure is reported as a temporary file creation step and keeps the server's error
        // type and message.
        owner.callback.onFailure(new TaskFailure(TaskOperation.CREATE_TMP_FILE,
                error.getErrorType(), error.getErrorMessage()));
    }
}
