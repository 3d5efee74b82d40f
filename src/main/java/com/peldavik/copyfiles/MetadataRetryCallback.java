/*
 * Restarts an external copy job with fresh metadata. The job's file info is rebuilt from the
 * looked-up node and layout, and then the copy starts again.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.DispatchFailure;
import com.peldavik.metadata.NamedFileRef;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class MetadataRetryCallback extends Callback<NamedFileRef, ErrorResponse> {
    final ExternalCopyJob task;

    MetadataRetryCallback(ExternalCopyJob task) {
        this.task = task;
    }

    @Override
    public void handle(NamedFileRef result) {
        // Directory id, object name, parent id and name are kept from the old info; only the node
        // and the file layout are replaced. The field is replaced before startCopy so the
        // restarted copy reads the current values.
        task.fileInfo =
            new CopyFileInfo(task.fileInfo.getDirectoryId(),
                             task.fileInfo.getObjectName(),
                             new NamedFileRef(task.fileInfo.getParentId(),
                                              task.fileInfo.getName(),
                                              result.getNode(), result.getFileLayout()));
        task.startCopy();
    }

    @Override
    public void onError(ErrorResponse error) {
        // If the lookup fails, the retry is abandoned and reported as a dispatch failure.
        task.callback.onFailure(new DispatchFailure("Failed to get current metadata for retry",
                                                     error));
    }
}
