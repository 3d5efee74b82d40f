/*
 * Checks a file's current metadata before an external push. It pushes only when the file has no
 * remote stub yet. A file that already has one reports NO_ACTION_REQUIRED, so a file is not pushed
 * twice.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.DispatchFailure;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class DynamicMetadataCheckCallback extends Callback<FileMetadata, ErrorResponse> {

    final ExternalCopyJob task;

    DynamicMetadataCheckCallback(ExternalCopyJob task) {
        this.task = task;
    }

    @Override
    public void handle(FileMetadata result) {
        if (result.getRemoteFileStub() == null) {
            task.pushToExternal();
        } else {
            task.callback.onSuccess(new TaskUpdate(UpdateType.NO_ACTION_REQUIRED));
        }
    }

    @Override
    public void onError(ErrorResponse error) {
        // Metadata lookup errors are wrapped with the file id so the failing file can be
        // identified.
        task.callback.onFailure(new DispatchFailure("Failed to get dynamic metadata for for file " +
                                                     task.fileInfo.getFileId(), error));
    }
}
