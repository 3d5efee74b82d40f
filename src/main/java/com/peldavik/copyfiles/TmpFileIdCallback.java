/*
 * Middle step of S3CopyTask.startCopy: it takes the id resolved for the object's path and creates
 * the file entry under the task's parent. The result or error goes to the wrapped callback given
 * by startCopy.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class TmpFileIdCallback extends Callback<Long, ErrorResponse> {

    final S3CopyTask task;
    final Callback resultCallback;

    TmpFileIdCallback(S3CopyTask task, Callback resultCallback) {
        this.task = task;
        this.resultCallback = resultCallback;
    }

    @Override
    public void handle(Long result) {
        // The three boolean flags are always false from this call site.
        task.metadataClient.copyFileEntry(result, task.parentId, task.entry, false, false,
                false, resultCallback);
    }

    @Override
    public void onError(ErrorResponse error) {
        // Path errors skip the entry creation and go to the same wrapped callback.
        resultCallback.onFailure(error);
    }
}
