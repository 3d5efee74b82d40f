/*
 * Holds one listed page of a directory while the walker processes it: the directory's entry and
 * path, an iterator over the page's entries, and the page cookie used to request the next page.
 */
package com.peldavik.deletion;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.ListingPage;
import com.peldavik.metadata.InodeMetadata;

import java.util.Iterator;

class PendingDirectory {
    InodeMetadata entry;
    final Iterator children;
    final ByteString path;
    final byte[] pageToken;

    PendingDirectory(InodeMetadata entry, ByteString path, ListingPage page) {
        this.entry = entry;
        this.children = page.getEntries().iterator();
        this.path = path;
        // A null cookie means no further page exists; processNext then treats the directory as
        // ready for rmdir once the iterator is exhausted.
        this.pageToken = page.getCookie();
    }

    /**
     * Joins without doubling separators: path "/a" with name "b" gives "/a/b", while path "/" with
     * name "b" gives "/b".
     */
    ByteString childPath(ByteString filename) {
        assert !(filename.startsWith(DirectoryWalker.SLASH) || filename.endsWith(DirectoryWalker.SLASH));
        if (this.path.endsWith(DirectoryWalker.SLASH)) {
            return this.path.concat(filename);
        } else {
            return this.path.concat(DirectoryWalker.SLASH).concat(filename);
        }
    }
}
