/*
 * Adapts a ResponseSink to the Callback interface, passing each success value or error response to
 * the sink with the ExecutionPolicy fixed at construction.
 */
package com.peldavik.data;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;

class CallbackAdapter extends Callback {
    final ResponseSink sink;
    final ExecutionPolicy callback;
    CallbackAdapter(ResponseSink sink, ExecutionPolicy callback) {
        this.sink = sink;
        this.callback = callback;
    }
    @Override
    public void handle(Object val) {
        sink.submit(val, callback);
    }

    public void forwardError(RPC.RPCHeader.ErrorResponse err) {
        sink.submitError(err, callback);
    }

    @Override
    public void onError(Object err) {
        // The error object is cast to an error response, so any other type fails with
        // ClassCastException.
        forwardError((RPC.RPCHeader.ErrorResponse) err);
    }
}
