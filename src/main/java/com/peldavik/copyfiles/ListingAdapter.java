/*
 * Continues one file copy task after its source metadata has been read again. The task's planned
 * action decides the next step: report no work, change only the replication factor, or start the
 * copy. Lookup errors become source errors on the task's callback.
 */
package com.peldavik.copyfiles;

import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Runs the file's action once its metadata shows the source still exists. A source deleted in
 * the meantime is ignored; other lookup errors fail the file.
 */
class ListingAdapter extends Callback<FileMetadata, ErrorResponse> {
    final FileCopyTask task;

    ListingAdapter(FileCopyTask task) {
        this.task = task;
    }

    @Override
    public void handle(FileMetadata metadata) {
        // The returned metadata is not inspected; its arrival only shows that the source still
        // exists.
        switch (task.action.getAction()) {
            case NONE:
                task.callback.onSuccess(new TaskUpdate(UpdateType.NO_ACTION_REQUIRED));
                break;
            case UPDATE_REPLICATION_FACTOR:
                task.replicate(task.action);
                break;
            // RECODE, COPY and CLOUD_TO_PELDAVIK_COPY all go through startTask.
            default:
                task.startTask();
        }
    }

    @Override
    public void onError(ErrorResponse error) {
        SourceError sourceError;
        // Only ENTITY_NOT_FOUND counts as a deletion and bumps the counter; any other error type
        // is treated as an access error.
        if (error.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) {
            FileCopyTask.FILES_DELETED_DURING_COPY.increment();
            sourceError = new SourceDeletedError(error);
        } else {
            sourceError = new SourceAccessError(error);
        }
        task.callback.onFailure(FileCopyTask.toErrorResponse(sourceError));
    }
}
