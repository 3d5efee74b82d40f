/*
 * Lets code complete a Callback in two steps: setResult stores the value first, and a later handle
 * call with a LogSequenceNumber forwards it to the delegate. onError forwards the error response
 * instead.
 */
package com.peldavik.metadata;

import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Callback that passes a previously set result to the delegate on success and the error response on failure.
 */
class ResultForwarder extends Callback {
    private final Callback delegate;
    private Object result;

    ResultForwarder(Callback delegate) {
        this.delegate = delegate;
    }

    void setResult(Object result) {
        // Checked only with assertions enabled; without them a second call overwrites the first
        // value.
        assert this.result == null : "Result already set: " + this.result;
        this.result = result;
    }

    /**
     * The sequence number is ignored; if setResult was never called, the delegate receives null.
     */
    public void succeed(LogSequenceNumber sequenceNumber) {
        delegate.onSuccess(result);
    }

    public void fail(RPC.RPCHeader.ErrorResponse response) {
        delegate.onFailure(response);
    }

    @Override
    public void handle(Object o) {
        succeed((LogSequenceNumber) o);
    }

    @Override
    public void onError(Object o) {
        fail((RPC.RPCHeader.ErrorResponse) o);
    }
}
