/*
 * Records a file-creation outcome on a shared PathNode: success stores the new file id, failure
 * stores the error, and both paths clear pending before calling complete().
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

class FileCreatedCallback extends Callback<FileEntryInfo, RPC.RPCHeader.ErrorResponse> {
    final PathNode state;
    FileCreatedCallback(PathNode s) {
        this.state = s;
    }

    /**
     * pending must be cleared before complete(), which asserts it is false.
     */
    @Override public void handle(FileEntryInfo _fileInfo) {
        this.state.pending = false;
        this.state.fileId = _fileInfo.getFileId();
        this.state.complete();
    }

    @Override public void onError(RPC.RPCHeader.ErrorResponse _failure) {
        this.state.pending = false;
        // On failure fileId is left unchanged; only the error is recorded.
        this.state.error = _failure;
        this.state.complete();
    }
}
