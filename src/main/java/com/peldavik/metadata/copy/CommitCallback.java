/*
 * Relays the outcome of completing an S3 multipart upload to the listener given to
 * S3MultipartCopy.completeWith. Any success becomes onSuccess(null), and error responses are
 * forwarded unchanged through onFailure.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CommitCallback extends Callback {
    final S3MultipartCopy owner;
    final Callback downstream;
    CommitCallback(S3MultipartCopy copy, Callback next) {
        owner=copy;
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
        onCommitted((Void) result);
    }
    @Override
    public void onError(Object error) {
        reportError((RPC.RPCHeader.ErrorResponse) error);
    }
}
