/*
 * Adapts store stream events to a plain callback. Each handled message is cast to OpenFileState
 * and wrapped in a FileIdIndexRecord for onSuccess, and each error is cast to an ErrorResponse for
 * onFailure.
 */
package com.peldavik.metadata;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

class UpdateStreamObserver extends Callback {
    final SubscribeUpdates owner;
    final Callback responder;

    UpdateStreamObserver(SubscribeUpdates owner, Callback responder) {
        this.owner = owner;
        this.responder = responder;
    }

    public void replyWith(OpenFileState msg) {
        responder.onSuccess(new FileIdIndexRecord(msg));
    }

    public void replyError(RPC.RPCHeader.ErrorResponse err) {
        responder.onFailure(err);
    }

    @Override
    public void handle(Object message) {
        // A message of any other type throws ClassCastException here.
        replyWith((OpenFileState) message);
    }

    @Override
    public void onError(Object error) {
        replyError((RPC.RPCHeader.ErrorResponse) error);
    }
}
