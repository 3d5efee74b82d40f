package com.peldavik.f.deletion;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FetchState;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.List;

class ListingCallback extends Callback<List> {
    @Override
    public void onSuccess(List listedChunks) {
        // A null listing means there are no chunks to delete, so the file is reported done right
        // away.
        if (listedChunks == null) {
            callback.success(fileId);
        } else {
            final FetchState fetchState = new FetchState();
            owner.deleteFilesRpc.fetchChunks(listedChunks, false, fetchState,
                    new VolumeUpdateCallback(this, fetchState));
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        callback.failure(errorResponse);
    }

    ListingCallback(VolumeFileScanner owner, Callback<Long> callback, long fileId) {
        this.owner = owner;
        this.callback = callback;
        this.fileId = fileId;
    }

    final Callback<Long> callback;
    final long fileId;
    final VolumeFileScanner owner;
}
