/*
 * Adapts the tracker's completion signal to the caller's callback: success is reported with the
 * owning QuorumRequest's collected responses instead of the Void value, and errors pass through
 * unchanged. handle and onError cast their untyped arguments and forward to the typed handlers.
 */
package com.peldavik.db.replication;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

class QuorumCallback extends Callback {
    final QuorumRequest owner;
    final Callback callback;

    QuorumCallback(QuorumRequest owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public void handleSuccess(Void obj) {
        this.callback.onSuccess(this.owner.responses);
    }

    @SuppressWarnings("unchecked")
    public void handleError(RPC.RPCHeader.ErrorResponse errorResponse) {
        this.callback.onFailure(errorResponse);
    }

    @Override
    public void handle(Object o) {
        handleSuccess((Void) o);
    }

    @Override
    public void onError(Object o) {
        handleError((RPC.RPCHeader.ErrorResponse) o);
    }
}
