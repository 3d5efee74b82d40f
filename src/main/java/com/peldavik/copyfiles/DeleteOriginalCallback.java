/*
 * Last step of a push to external storage: it reports the outcome of deleting the original local
 * data. Success finishes the task; on error the message reports the job's commit action, not the
 * server's error.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.FileCopyError;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class DeleteOriginalCallback extends Callback<Void, ErrorResponse> {

    /**
     * Reached through the parent so that the task and its callback come from the push step that
     * started the delete.
     */
    final ExternalPushCallback parent;

    DeleteOriginalCallback(ExternalPushCallback parent) {
        this.parent = parent;
    }

    @Override
    public void handle(Void result) {
        parent.task.callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
    }

    @Override
    public void onError(ErrorResponse error) {
        parent.task.callback.onFailure(new FileCopyError("Error while deleting original file copy: " +
                                                            parent.task.job.getCommitAction()));
    }
}
