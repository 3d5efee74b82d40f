/*
 * Adapts a commit for an AzureBlockUpload to the downstream callback: handle reports success with
 * a null value, and onError passes the cast ErrorResponse to onFailure.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Passes the commit outcome on to the downstream callback, with a null success value.
 */
class AzureCommitCallback extends Callback {
    final AzureBlockUpload owner;
    final Callback downstream;
    AzureCommitCallback(AzureBlockUpload upload, Callback next) {
        owner=upload;
        downstream=next;
    }
    public void onCommitted(Void result) {
        downstream.onSuccess(null);
    }
    public void reportError(RPC.RPCHeader.ErrorResponse error) {
        downstream.onFailure(error);
    }
    @Override
    public void handle(Object result) {
        // A null result passes the Void cast; a non-null result throws ClassCastException.
        onCommitted((Void) result);
    }
    @Override
    public void onError(Object error) {
        reportError((RPC.RPCHeader.ErrorResponse) error);
    }
}
