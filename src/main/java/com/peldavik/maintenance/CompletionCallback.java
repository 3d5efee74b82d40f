/*
 * Ends a volume scan once its task context has completed: a success result passes null to the
 * owning scan's task handle, and an error passes its message instead.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CompletionCallback extends Callback {

    final VolumeScanTask owner;

    CompletionCallback(final VolumeScanTask owner) {
        this.owner = owner;
    }

    public void finish(Void result) {
        owner.taskHandle.finish(null);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse errorCause) {
        // Only the message is passed here, not the error type that VolumeScanTask.reportError
        // appends.
        owner.taskHandle.finish(errorCause.getErrorMessage());
    }

    @Override
    public void handle(Object result) {
        finish((Void) result);
    }

    @Override
    public void onError(Object errorCause) {
        handleError((RPC.RPCHeader.ErrorResponse) errorCause);
    }
}
