/*
 * Continues a volume-to-volume copy once the temporary file has been committed on the destination.
 * A successful commit with action NONE finishes the task, and one with DELETE_SOURCE_FILE deletes
 * the source file under the task's lock wrapper. A failed commit becomes a COMMIT_TMP_FILE failure
 * that names the file. The generic handle and onError entry points cast their argument and forward
 * to these two methods.
 */
package com.peldavik.copyfiles;

import com.peldavik.proto.RPC;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CommitCallback extends Callback {
    final FileCopyTask  task;

    final FileEntryInfo fileRef;

    CommitCallback(FileCopyTask task, FileEntryInfo fileEntryInfo) {
        this.task = task;
        this.fileRef = fileEntryInfo;
    }

    /**
     * Finishes the task or deletes the source file, depending on the commit action.
     */
    public void onCommitted(Void aVoid) {
        switch(this.task.commitAction) {
            case NONE:
                this.task.callback
                        .onSuccess(new TaskUpdate(UpdateType.FINISHED));
                break;
            case DELETE_SOURCE_FILE:
                Callback deleteCallback = new DeleteSourceCallback(this);
                // The lock manager may return null instead of a wrapped callback; then this path
                // stops without deleting the source or calling the task callback.
                deleteCallback = this.task.lockManager.wrapCallback(this.task.sourcePath, deleteCallback);
                if (deleteCallback == null) {
                    return;
                }
                this.task.sourceClient.deleteFile(this.task.file, deleteCallback);
                break;
            default:
                String msg = "Unsupported commit action for Peldavik to Peldavik copy: " + this.task.commitAction;
                throw new UnsupportedOperationException(msg);
        }
    }

    /**
     * Reports the failed commit to the task callback.
     */
    public void onCommitFailed(RPC.RPCHeader.ErrorResponse ex) {
        // The message uses the temporary file's name from fileRef, not the source path.
        String msg = "Failed to commit " + this.fileRef.getName().toStringUtf8() +
                ". Delete manually or overwrite with a new task run, if possible. Reason: "
                + ex.getErrorMessage();
        this.task.callback
                .onFailure(new TaskFailure(TaskOperation.COMMIT_TMP_FILE, ex.getErrorType(), msg));
    }

    @Override
    public void handle(Object result) {
        onCommitted((Void) result);
    }

    @Override
    public void onError(Object error) {
        onCommitFailed((RPC.RPCHeader.ErrorResponse) error);
    }
}
