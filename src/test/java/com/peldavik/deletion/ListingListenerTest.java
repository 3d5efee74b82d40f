/*
 * Checks that ListingListener reports only a page's denied children to the DirectoryWalker's
 * access-denied consumer. The walker is built with a consumer that adds to a list, and the page
 * carries no entries and one denied directory child with file id 2.
 */
package com.peldavik.deletion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.copyfiles.FileInfo;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.ListingPage;
import com.peldavik.metadata.NamedFileRef;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The deletion walker's handling of a listed page. */
class ListingListenerTest {

    @Test
    void onlyTheDeniedChildrenOfAPageAreReportedAsAccessDenied() {
        // Filled by the walker's access-denied consumer, so its size is the number of reports.
        List<FileInfo> denied = new ArrayList<>();
        InodeMetadata root = InodeMetadata.newDirectoryEntry("root", 1);
        // Only the volume, the root path and inode, the consumer and the callback matter here;
        // every other argument is null.
        DirectoryWalker walker = new DirectoryWalker(null, null, null, null, ByteString.copyFromUtf8("volume"),
                PathConstants.ROOT, root, denied::add, null,
                new Callback() {
                    @Override
                    public void handle(Object result) {
                    }

                    @Override
                    public void onError(Object error) {
                    }
                });
        // The child's inode has id 2, and this id must come back in the report.
        NamedFileRef child = new NamedFileRef(1, ByteString.copyFromUtf8("b"),
                InodeMetadata.newDirectoryEntry("b", 2), null);

        // The page's first list (its entries) is empty and its third list holds the one child, so
        // anything reported can only come from the children.
        new ListingListener(walker, PathConstants.ROOT, root)
                .handle(new ListingPage(List.of(), null, List.of(child)));

        // Exactly one report, with the list printed if the count differs.
        assertEquals(1, denied.size(), denied.toString());
        assertEquals(2, denied.get(0).getFileId());
    }
}
