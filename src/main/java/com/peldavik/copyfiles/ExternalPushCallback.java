/*
 * Handles the storage state returned after data was pushed to external storage and a stub was set
 * up. Depending on the state it finishes the task, reports that the file changed during the push,
 * or deletes the original local data through DeleteOriginalCallback. The push step's task is
 * shared with the delete callback, which reports the final result.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.DispatchFailure;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.TimestampsMismatchEvent;
import com.peldavik.copy.UpdateType;
import com.peldavik.metadata.FileStorageState;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ExternalPushCallback extends Callback<FileStorageState, ErrorResponse> {
    final ExternalCopyJob task;
    final CopyFileInfo fileMetadata;

    ExternalPushCallback(ExternalCopyJob task, CopyFileInfo fileMetadata) {
        this.task = task;
        this.fileMetadata = fileMetadata;
    }

    @Override
    public void handle(FileStorageState result) {
        // A null state is expected only for COPY_TO_EXTERNAL_LOCATION, which keeps the local data,
        // so the task is finished with nothing to delete.
        if (result == null) {
            assert task.job.getCommitAction() ==  CommitAction.COPY_TO_EXTERNAL_LOCATION;

            task.callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
            return;
        }

        // In both the frozen and the sealed case the task reports its result first and then
        // deletes the external copy.
        if (result.isFrozen() || result.isSealed()) {
            assert task.job.getDestination().getExternalStorageLocationUuid() != null;

            // A sealed file counts as finished. A file that is only frozen changed during the push
            // and is reported as a timestamps mismatch.
            if (result.isSealed()) {
                task.callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
            } else {
                task.callback.onFailure(
                    new TimestampsMismatchEvent("File changed while push is in progress. "
                                            + "Not pushing it to external location to avoid data loss."));
            }

            task.deleteExternalFile();
            return;
        }

        // Past this point the state must describe the stored data, because the original delete
        // needs that descriptor.
        FileStorageDescriptor descriptor = result.getFileStorageDescriptor();
        assert descriptor != null;

        // The parent is handed on so that DeleteOriginalCallback can reach the task and report the
        // final result.
        task.stubService.deleteOriginalFile(fileMetadata, descriptor, new DeleteOriginalCallback(this));
    }

    @Override
    public void onError(ErrorResponse error) {
        task.callback.onFailure(new DispatchFailure("Error while creating stub", error));
    }
}
