/*
 * Ends the run for a failed file after the attempt to mark it lost. A true result also adds the
 * file to the progress recorder's count of new files with errors, and in either case the state
 * goes to the step callback as a success.
 */
package com.peldavik.f.convertfiles;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class LostFileCallback extends Callback<Boolean, RPC.RPCHeader.ErrorResponse> {

    final FileLayoutConverter parent;

    LostFileCallback(FileLayoutConverter parent) {
        this.parent = parent;
    }

    @Override
    public void handle(Boolean success) {

        if (success) {
            parent.completion.incrementNewFileWithErrorCount();
        }
        parent.callback.onSuccess(parent.state);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // A file that no longer exists is reported as a success with fileNotFound set, not as a
        // task failure; any other error is forwarded as a failure.
        if (error.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_ENOENT) {
            parent.state.fileNotFound = true;
            parent.callback.onSuccess(parent.state);
        } else {
            parent.callback.onFailure(error);
        }
    }
}
