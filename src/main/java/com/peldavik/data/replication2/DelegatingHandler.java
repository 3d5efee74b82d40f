/*
 * Adapts a ResponseSink to the CompletionHandler contract. Results and errors passed to deliver
 * and deliverError go unchanged, with their ExecutionPolicy, to one sink fixed at construction.
 * The two Callback constructors wrap the callback through ResponseSink factories; the first uses
 * ofClosingCallback with the given file reference. Subclasses reach the sink through getDelegate.
 */
package com.peldavik.data.replication2;

import com.peldavik.proto.RPC;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

public abstract class DelegatingHandler<T> extends CompletionHandler<T> {

    private final ResponseSink delegate;

    public DelegatingHandler(ReplicationFileRef caller, Callback delegate) {
        this(ResponseSink.ofClosingCallback(caller, delegate));
    }

    public DelegatingHandler(Callback delegate) {
        this(ResponseSink.ofCallback(delegate));
    }

    public DelegatingHandler(ResponseSink delegate) {
        this.delegate = delegate;
    }

    @Override
    public void deliver(T result, ExecutionPolicy context) {
        delegate.submit(result, context);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy context) {
        delegate.submitError(error, context);
    }

    protected ResponseSink getDelegate() {
        return delegate;
    }
}
