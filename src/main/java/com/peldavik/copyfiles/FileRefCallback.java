package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.NamedFileRef;
import com.peldavik.metadata.FileIdIndexRecord;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Answers a file read again by its id (its inode) as the reference the copy reads: the parent and
 * name the inode records (a directory's; those of one link of a hard-linked file), its inode.
 */
class FileRefCallback extends Callback<FileIdIndexRecord, ErrorResponse> {
    final Callback callback;

    FileRefCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void handle(FileIdIndexRecord file) {
        InodeMetadata node = file.getNode();
        // Parent and name come from the inode, not from the path the file was found by. The last
        // argument is left null.
        callback.onSuccess(new NamedFileRef(node.getParentId(), node.getFileName(), node, null));
    }

    @Override
    public void onError(ErrorResponse error) {
        callback.onFailure(error);
    }
}
