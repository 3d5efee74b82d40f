/*
 * Handles one page of a directory listing for the lister's batch. Files before the first
 * subdirectory go into the shared sink. The directory's resume state is updated on its
 * CachedKeyPrefix, and the lister's pending set is changed. The lister then keeps listing until n
 * entries have been taken from this page onward. The sink and the pending set are shared with
 * FileLister, so each page changes them in place.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.ListingPage;
import com.peldavik.metadata.NamedFileRef;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Collections;
import java.util.List;

/**
 * Adds the listed files of a directory to the batch. At the first subdirectory the listing
 * descends: the directory continues after it later, and the subdirectory is listed first, so
 * entries are listed in key order and a resumed listing misses none.
 */
class FileListingCallback extends Callback<ListingPage, ErrorResponse> {
    final FileLister lister;
    final CachedKeyPrefix entry;
    final List<CopyFileInfo> sink;
    final int n;
    final Callback callback;

    FileListingCallback(FileLister lister, CachedKeyPrefix entry, List<CopyFileInfo> sink, int n,
            Callback callback) {
        this.lister = lister;
        this.entry = entry;
        this.sink = sink;
        this.n = n;
        this.callback = callback;
    }

    @Override
    public void handle(ListingPage page) {
        // The lister gets the page's children before any entry is added or the entry's cached
        // fields change.
        lister.addChildren(entry, page);
        int added = 0;
        CachedKeyPrefix subdirectory = null;
        for (Object o : page.getEntries()) {
            NamedFileRef ref = (NamedFileRef) o;
            if (ref.getNode().getFileType() == FileType.DIRECTORY) {
                // The directory now continues at this subdirectory's key under its own sequence
                // number. The page cookie is dropped because it points past the whole page,
                // including entries not yet taken.
                entry.cachedFlag = true;
                entry.cachedValue = DirectoryTreeKeys.toKey(entry.sequenceNumber, ref.getName());
                entry.cachedKey = null;
                subdirectory = new CachedKeyPrefix(ref.getNode().getId(), entry.childKey(ref.getName()),
                        ref.getName());
                break;
            }
            sink.add(new CopyFileInfo(entry.sequenceNumber, entry.childKey(ref.getName()), ref));
            added++;
        }
        if (subdirectory != null) {
            lister.pending.add(subdirectory);
        } else if (page.getCookie() == null) {
            lister.pending.remove(entry);
        } else {
            entry.cachedKey = page.getCookie();
        }

        // For example, with n = 100 and 40 files added, 60 more are requested through listNext
        // with the same sink. Once n is reached, the caller gets an unmodifiable view of the sink.
        int remaining = n - added;
        if (remaining <= 0) {
            callback.onSuccess(Collections.unmodifiableList(sink));
            return;
        }
        lister.listNext(remaining, sink, callback);
    }

    @Override
    public void onError(ErrorResponse error) {
        callback.onFailure(error);
    }
}
