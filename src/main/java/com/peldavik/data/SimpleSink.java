/*
 * Passes each value to the wrapped Callback's onSuccess and each error to its onFailure, ignoring
 * the ExecutionPolicy; it keeps no state, so repeated deliveries all reach the callback.
 */
package com.peldavik.data;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;

class SimpleSink extends ResponseSink {
    final Callback callback;

    SimpleSink(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void deliver(Object value, ExecutionPolicy callback) {
        this.callback.onSuccess(value);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy callback) {
        this.callback.onFailure(error);
    }
}
