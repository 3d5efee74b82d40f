package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.ListingPage;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * The one entry listed at a directory's cached value is the subdirectory already queued on its
 * own; the directory's file listing continues after it, or ends if nothing follows.
 */
class DirectoryListingCallback extends Callback<ListingPage, ErrorResponse> {
    final FileLister lister;
    final CachedKeyPrefix entry;
    final Callback callback;

    DirectoryListingCallback(FileLister lister, CachedKeyPrefix entry, Callback callback) {
        this.lister = lister;
        this.entry = entry;
        this.callback = callback;
    }

    @Override
    public void handle(ListingPage page) {
        // Clears the descent marker and key set when the subdirectory was queued.
        entry.cachedFlag = false;
        entry.cachedValue = null;
        byte[] cookie = page.getCookie();
        // With no cookie, nothing follows the subdirectory, so the directory is finished and
        // leaves pending. Otherwise it continues after the cookie.
        if (cookie == null) {
            lister.pending.remove(entry);
        } else {
            entry.cachedKey = cookie;
        }
        // Only signals that the position moved, so the caller lists on.
        callback.onSuccess(null);
    }

    @Override
    public void onError(ErrorResponse error) {
        callback.onFailure(error);
    }
}
