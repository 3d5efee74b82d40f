/*
 * Handles the reply to eraseSnapshotFile sent by VolumeFileScanner.deleteFile. The listed chunks
 * go to the scanner's fetch dispatcher with a fresh FetchState. VolumeUpdateCallback then
 * completes the caller's callback. A metadata error goes straight to that callback as a failure.
 */
package com.peldavik.f.deletion;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FetchState;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.List;

class ListingCallback extends Callback<List, RPC.RPCHeader.ErrorResponse> {
    @Override
    public void handle(List listedChunks) {
        // A null listing means there are no chunks to delete, so the file is reported done right
        // away.
        if (listedChunks == null) {
            callback.onSuccess(fileId);
        } else {
            // The same FetchState goes to VolumeUpdateCallback, which reads its bytesFetched and
            // fetchedItems once the fetch succeeds.
            final FetchState fetchState = new FetchState();
            owner.deleteFilesRpc.fetchChunks(listedChunks, false, fetchState,
                    new VolumeUpdateCallback(this, fetchState));
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        callback.onFailure(errorResponse);
    }

    ListingCallback(VolumeFileScanner owner, Callback<Long, RPC.RPCHeader.ErrorResponse> callback, long fileId) {
        this.owner = owner;
        this.callback = callback;
        this.fileId = fileId;
    }

    final Callback<Long, RPC.RPCHeader.ErrorResponse> callback;
    /**
     * Kept so that the success reply names the file that was erased.
     */
    final long fileId;
    final VolumeFileScanner owner;
}
