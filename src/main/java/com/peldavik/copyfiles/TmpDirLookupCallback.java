/*
 * Finishes the second, mode-setting attempt to create the temporary directory. It caches the id of
 * the created entry in the directory object and reports success or the error to the original
 * caller.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class TmpDirLookupCallback extends Callback<FileEntryInfo, ErrorResponse> {
    final TmpDirCreateCallback owner;

    TmpDirLookupCallback(TmpDirCreateCallback owner) {
        this.owner = owner;
    }

    @Override
    public void handle(FileEntryInfo result) {
        // The id is cached before success is reported so the caller can read it right away.
        owner.dir.setFileId(result.getFileId());
        owner.callback.onSuccess(null);
    }

    @Override
    public void onError(ErrorResponse error) {
        owner.callback.onFailure(error);
    }
}
