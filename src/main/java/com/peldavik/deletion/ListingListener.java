package com.peldavik.deletion;

import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copyfiles.CopyFileInfo;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.ListingPage;
import com.peldavik.metadata.NamedFileRef;
import com.peldavik.proto.RPC.RPCHeader;

import java.util.List;

/**
 * Pushes each listed page onto the walker's stack and continues the walk.
 */
class ListingListener extends Callback<ListingPage, RPCHeader.ErrorResponse> {
    final DirectoryWalker walker;
    final ByteString path;
    final InodeMetadata directory;

    ListingListener(DirectoryWalker walker, ByteString path, InodeMetadata entry) {
        this.walker = walker;
        this.path = path;
        this.directory = entry;
    }

    @Override public void handle(ListingPage page) {
        // Every entry of the page the guard denied is reported to the sink as access denied, each
        // counting as a deletion error.
        if (walker.fileSink != null && page.getChildren().size() > 0) {
            for (NamedFileRef entry : (List<NamedFileRef>) page.getChildren()) {
                // -1 is passed as the file info's first argument.
                walker.fileSink.reportAccessDenied(new CopyFileInfo(-1,
                        path.concat(PathConstants.SEPARATOR).concat(entry.getName()),
                        entry));
            }
        }
        PendingDirectory pending = new PendingDirectory(directory, path, page);
        walker.pendingDirs.addLast(pending);
        walker.processNext();
    }

    /**
     * A failed listing marks the walk as having errors: the directory is not pushed and not
     * deleted.
     */
    @Override public void onError(RPCHeader.ErrorResponse error) {
        walker.hadErrors.set(true);
        walker.processNext();
    }
}
