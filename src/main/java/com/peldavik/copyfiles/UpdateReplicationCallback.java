/*
 * Reports a replication factor change to the task callback. Success yields
 * UPDATED_REPLICATION_FACTOR with the returned file state, and an error yields an
 * UPDATE_REPLICATION_FACTOR failure.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.placement.FileTaskState;
import com.peldavik.proto.RPC;

/** Reports the outcome of a replication factor update. */
class UpdateReplicationCallback extends Callback<FileTaskState, RPC.RPCHeader.ErrorResponse> {
    final FileCopyTask taskRef;
    UpdateReplicationCallback(FileCopyTask _context) {
        this.taskRef = _context;
    }

    @Override public void handle(FileTaskState result) {
        // The file state returned by the update travels with the update so the listener can read
        // the new placement.
        this.taskRef.callback.onSuccess(new TaskUpdate(UpdateType.UPDATED_REPLICATION_FACTOR, result));
    }

    @Override public void onError(RPC.RPCHeader.ErrorResponse _reason) {
        this.taskRef.callback.onFailure(new TaskFailure(TaskOperation.UPDATE_REPLICATION_FACTOR,
                                                        _reason.getErrorType(),
                                                        _reason.getErrorMessage()));
    }
}
