/*
 * Completes one file's deletion after the chunk fetch started by ListingCallback. It adds the
 * bytes and items gathered in the shared FetchState to the progress tracker, then reports the file
 * id to the original callback. A fetch error is passed to that callback instead.
 */
package com.peldavik.f.deletion;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FetchState;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class VolumeUpdateCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    @Override
    public void handle(Void aVoid) {
        ((FileSizeStore) owner.owner.task.getProgressTracker())
                .addBytesFetched(listing.bytesFetched);
        // An empty item list is skipped, so addFetchedItems gets at least one item.
        if (listing.fetchedItems.size() > 0) {
            ((FileSizeStore) owner.owner.task.getProgressTracker())
                    .addFetchedItems(listing.fetchedItems);
        }
        // The file is reported done only after the chunk deletion has succeeded.
        owner.callback.onSuccess(owner.fileId);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        owner.callback.onFailure(errorResponse);
    }

    VolumeUpdateCallback(ListingCallback owner, FetchState listing) {
        this.owner = owner;
        this.listing = listing;
    }

    final FetchState listing;
    final ListingCallback owner;
}
