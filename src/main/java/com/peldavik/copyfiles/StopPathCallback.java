package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Queues the path entries of the resolved stop path. A stop path that no longer exists is
 * resolved again one level up, down to the start key.
 */
class StopPathCallback extends Callback<InodeMetadata[], ErrorResponse> {
    final FileLister lister;
    final Callback resolvePathCallback;
    final ByteString targetKey;
    final ByteString startKey;

    StopPathCallback(FileLister lister, Callback resolvePathCallback, ByteString targetKey,
            ByteString startKey) {
        this.lister = lister;
        this.resolvePathCallback = resolvePathCallback;
        this.targetKey = targetKey;
        this.startKey = startKey;
    }

    /**
     * The entries go into the lister before the resolve callback hears of success, so whatever it
     * triggers already sees them queued.
     */
    @Override
    public void handle(InodeMetadata[] entries) {
        lister.addPathEntries(targetKey, entries);
        resolvePathCallback.onSuccess(entries);
    }

    @Override
    public void onError(ErrorResponse error) {
        // Only a missing path is resolved again, with the parent of the target path and the same
        // start key; any other error fails the whole resolution.
        if (error.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) {
            lister.followTarget(startKey, ByteString.copyFromUtf8(FileLister.parentPath(targetKey)),
                    resolvePathCallback);
            return;
        }
        resolvePathCallback.onFailure(error);
    }
}
