/*
 * Receives the traversal's results one at a time: each file goes to deleteFile, whose listener
 * then fetches the next, the end marker starts directory deletion, and any error ends the whole
 * task through failWithError.
 */
package com.peldavik.deletion;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copyfiles.CopyFileInfo;
import com.peldavik.proto.RPC.RPCHeader;

class TraversalListener extends Callback<CopyFileInfo, RPCHeader.ErrorResponse> {
    final DeleteDirectoryTask owner;

    TraversalListener(DeleteDirectoryTask owner) {
        this.owner = owner;
    }

    @Override
    public void onError(RPCHeader.ErrorResponse error) {
        // A traversal error ends the task at once, so no directory deletion follows it.
        owner.failWithError("traversing directory tree", error);
    }

    @Override
    public void handle(CopyFileInfo entry) {
        // A null entry marks the end of the traversal.
        if (entry == null) {
            owner.startDeletion();
        } else {
            owner.deleteFile(entry);
        }
    }
}
