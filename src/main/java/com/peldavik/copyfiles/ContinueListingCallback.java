/*
 * Resumes a FileLister batch after one directory's position has moved: on success it calls
 * listNext again with the same batch size, sink and callback, and on error it fails that callback
 * with the error response.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.List;

/** Continues the listing of the batch once a directory's position has been advanced. */
class ContinueListingCallback extends Callback<Object, ErrorResponse> {
    final FileLister lister;
    final int n;
    final List<CopyFileInfo> sink;
    final Callback callback;
    final CachedKeyPrefix entry;

    ContinueListingCallback(FileLister lister, int n, List<CopyFileInfo> sink, Callback callback,
            CachedKeyPrefix entry) {
        this.lister = lister;
        this.n = n;
        this.sink = sink;
        this.callback = callback;
        this.entry = entry;
    }

    @Override
    public void handle(Object ignored) {
        // The result value carries nothing; the lister's pending entries already hold the new
        // position, so listNext picks up from there.
        lister.listNext(n, sink, callback);
    }

    @Override
    public void onError(ErrorResponse error) {
        callback.onFailure(error);
    }
}
