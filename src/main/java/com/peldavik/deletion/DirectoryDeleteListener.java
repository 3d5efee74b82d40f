/*
 * Handles the result of one rmdir requested by DirectoryWalker: success and failure both call
 * processNext, so the walk always moves on to its next step. A failure, when progress is present,
 * sets hadErrors and records the path, so the walk reports failure only once it finishes.
 */
package com.peldavik.deletion;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;

import java.io.IOException;

/**
 * Continues the walk whatever the result of one directory delete.
 */
class DirectoryDeleteListener extends Callback<Void, IOException> {
    final DirectoryWalker walker;
    final ByteString path;

    DirectoryDeleteListener(DirectoryWalker walker, ByteString path) {
        this.walker = walker;
        this.path = path;
    }

    @Override public void handle(Void result) {
        this.walker.processNext();
    }

    @Override public void onError(IOException error) {
        // Without progress the failure is neither recorded nor counted in hadErrors.
        if (this.walker.progress == null) {
            this.walker.processNext();
        } else {
            walker.hadErrors.set(true);
            // The IOException is wrapped as an IO_ERROR response because recordPathError takes
            // that type; only its message is kept.
            this.walker.progress.recordPathError(path,
                    RPCHeader.ErrorResponse.newBuilder().setErrorType(RPC.ErrorType.IO_ERROR)
                    .setErrorMessage(error.getMessage()).build());
            this.walker.processNext();
        }
    }
}
