/*
 * Context-bound runnable that is also an error handler; deliverError sends an RPC error response
 * into the subclass's onError.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC;

public abstract class ErrorAwareRunnable extends ContextRunnable2 implements ErrorHandler {

    @Override
    protected String getName() {
        return "RunnableWithContext";
    }

    @Override
    public abstract void run();

    /**
     * CallbackRunnable overrides onError to fail its callback, so for that subclass this ends in
     * Callback.onFailure.
     */
    public void deliverError(RPC.RPCHeader.ErrorResponse error) {
        onError(error);
    }
}
