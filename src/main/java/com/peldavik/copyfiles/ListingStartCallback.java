package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Starts the listing once the stop path is resolved. Without resolved path entries (no stop path,
 * or it is gone) the listing starts at the root entry.
 */
class ListingStartCallback extends Callback<InodeMetadata[], ErrorResponse> {
    final FileLister lister;

    ListingStartCallback(FileLister lister) {
        this.lister = lister;
    }

    @Override
    public void handle(InodeMetadata[] entries) {
        // Non-null entries are not added here. Either way the cursor is asked for more, so every
        // successful resolve starts the listing.
        if (entries == null) {
            lister.addPathEntries(null, null);
        }
        lister.cursor.requestMore();
    }

    @Override
    public void onError(ErrorResponse error) {
        lister.callback.onFailure(error);
    }
}
