/*
 * Continues the deletion of one index record after its chunk coordinator finishes. On success it
 * erases the file's snapshot entry through VolumeFileScanner.deleteFile. On a
 * concurrent-modification error it runs VolumeFileScanner.fetch again for the same record, which
 * rereads the inode from the current session. Any other error goes straight to the caller's
 * callback.
 */
package com.peldavik.f.deletion;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileIdIndexRecord;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Deletes the file on success and processes the entry again if a concurrent
 * modification was detected.
 */
class RetryOnConflictCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    @Override
    public void handle(Void result) {
        owner.deleteFile(file.getFileId(), callback);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        if (errorResponse.getErrorType() == RPC.ErrorType.CONCURRENT_MODIFICATION) {
            // The retry keeps the same caller callback, so the caller sees only the final outcome.
            owner.fetch(file, callback);
        } else {
            callback.onFailure(errorResponse);
        }
    }

    RetryOnConflictCallback(VolumeFileScanner owner, FileIdIndexRecord file,
            Callback<Long, RPC.RPCHeader.ErrorResponse> callback) {
        this.owner = owner;
        this.file = file;
        this.callback = callback;
    }

    final FileIdIndexRecord file;
    final Callback<Long, RPC.RPCHeader.ErrorResponse> callback;
    final VolumeFileScanner owner;
}
