/*
 * Handles the reply to removing the task's temporary directory. Success is reported with a null
 * result.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class TmpDirDeleteCallback extends Callback<Void, ErrorResponse> {

    final TmpDirectory dir;
    final Callback callback;

    TmpDirDeleteCallback(TmpDirectory dir, Callback callback) {
        this.dir = dir;
        this.callback = callback;
    }

    @Override
    public void handle(Void result) {
        callback.onSuccess(null);
    }

    @Override
    public void onError(ErrorResponse error) {
        // A directory that is already gone counts as deleted, so deleting twice still succeeds.
        if (TmpDirectory.isNotFound(error)) {
            callback.onSuccess(null);
        } else {
            callback.onFailure(error);
        }
    }
}
