/*
 * A context-bound task that holds a Callback and turns any error delivered to it into a failure
 * report on that callback.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC;

public abstract class CallbackRunnable extends ErrorAwareRunnable {

    private final Callback callback;

    @Override
    protected String getName() {
        return "RunnableWithCallback";
    }

    public CallbackRunnable(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    @Override
    public abstract void run();

    public void fail(RPC.RPCHeader.ErrorResponse error) {
        callback.onFailure(error);
    }

    /**
     * The cast requires the error to be an RPC ErrorResponse; any other object throws
     * ClassCastException before the callback is reached.
     */
    @Override
    public void onError(Object error) {
        fail((RPC.RPCHeader.ErrorResponse) error);
    }
}
