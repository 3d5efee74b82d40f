/*
 * Adapts a flease result to the generic Callback. A result, cast to Void, becomes onSuccess(null)
 * on the wrapped callback. An error, cast to FleaseError, is converted by
 * ErrorResponses.fromInternalError and passed to onFailure.
 */
package com.peldavik.flease2;

import com.peldavik.flease.error.FleaseError;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.rpc.ErrorResponses;

class LeaseCallback extends Callback {
    final Callback callback;
    final ReplicationSender owner;

    LeaseCallback(ReplicationSender replicationSender, Callback callback) {
        this.owner = replicationSender;
        this.callback = callback;
    }

    public void fail(FleaseError errorResponse) {
        callback.onFailure(ErrorResponses.fromInternalError(errorResponse));
    }

    public void succeed(Void result) {
        callback.onSuccess(null);
    }

    @Override
    public void handle(Object result) {
        succeed((Void) result);
    }

    @Override
    public void onError(Object error) {
        fail((FleaseError) error);
    }
}
