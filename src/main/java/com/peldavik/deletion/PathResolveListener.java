package com.peldavik.deletion;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * Receives the resolved root directory of the deletion: it becomes the task's root entry and the
 * traversal of its files starts from it.
 */
class PathResolveListener extends Callback<InodeMetadata, RPCHeader.ErrorResponse> {
    final DeleteDirectoryTask owner;

    PathResolveListener(DeleteDirectoryTask owner) {
        this.owner = owner;
    }

    @Override
    public void handle(InodeMetadata entry) {
        // Set before the traversal starts, since the traversal may read the root entry.
        owner.rootEntry = entry;
        owner.startTraversal(entry);
    }

    @Override
    public void onError(RPCHeader.ErrorResponse error) {
        // The text names the step that failed in the task's error.
        owner.failWithError("resolving the directory path", error);
    }
}
