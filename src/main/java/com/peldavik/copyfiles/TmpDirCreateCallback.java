/*
 * Handles the reply to creating the task's temporary directory under the root. On success it
 * caches the new directory id and reports success with a null result. On a not-found error it
 * retries by creating the directory with the configured mode under root id 1, and
 * TmpDirLookupCallback takes the result.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class TmpDirCreateCallback extends Callback<Long, ErrorResponse> {

    final TmpDirectory dir;
    final Callback callback;

    TmpDirCreateCallback(TmpDirectory dir, Callback callback) {
        this.dir = dir;
        this.callback = callback;
    }

    @Override
    public void handle(Long fileId) {
        // The id must be greater than 1, as setFileId asserts, so later getFileId calls pass.
        dir.setFileId(fileId);
        callback.onSuccess(null);
    }

    @Override
    public void onError(ErrorResponse error) {
        // Only not-found errors, in either form that isNotFound accepts, lead to the second
        // attempt; others go straight to the caller.
        if (TmpDirectory.isNotFound(error)) {
            dir.client.createDirectoryWithPermissions(1, dir.tmpDirName,
                                                      TmpDirectory.tmpDirectoryMode.get(),
                                                      new TmpDirLookupCallback(this));
        } else {
            callback.onFailure(error);
        }
    }
}
