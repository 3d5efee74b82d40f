/*
 * Continues the commit step of an S3 copy once the temporary path has been resolved to a numeric
 * id. It asks the metadata client to copy the temporary file into the task's directory entry and
 * hands the result to the callback it was given.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.FileCopyError;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CopyFromTmpCallback extends Callback<Long, ErrorResponse> {
    final S3CopyTask task;
    final Callback callback;
    final FileEntryInfo file;

    CopyFromTmpCallback(S3CopyTask task, FileEntryInfo file, Callback callback) {
        this.task = task;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void handle(Long result) {
        // The id comes from the path lookup in commitTmpFile; the next call cannot proceed without
        // it.
        assert (result != null);
        task.metadataClient.copyFileToDirectory(file, result, task.entry, callback);
    }

    @Override
    public void onError(ErrorResponse error) {
        // Errors go straight to the task's own callback rather than the forwarded one, so the
        // commit callback never fires here.
        task.callback.onFailure(new FileCopyError(error.toString()));
    }
}
