/*
 * Passes a final result, error or quorum error state on to a delegate and then closes a
 * replication file reference. Each of the three entry points calls the delegate inside try and
 * closes the resource in finally, so the reference is closed even when the delegate throws.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * A {@link CompletionHandler} that closes a given resource.
 * Useful when a file reference should be closed upon receiving the final result.
 */
public class ClosingCallback extends CompletionHandler {
    private final ReplicationFileRef resource;
    /**
     * Receives every forwarded outcome; with the one-argument constructor it is whatever getNoOp()
     * returns.
     */
    private final ResponseSink delegate;

    public ClosingCallback(ReplicationFileRef resource) {
        this(resource, getNoOp());
    }

    public ClosingCallback(ReplicationFileRef resource, ResponseSink delegate) {
        this.resource = resource;
        this.delegate = delegate;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy exec) {
        try {
            delegate.submit(result, exec);
        } finally {
            resource.close();
        }
    }

    @Override
    public void deliverError(ErrorResponse error, ExecutionPolicy exec) {
        try {
            delegate.submitError(error, exec);
        } finally {
            resource.close();
        }
    }

    @Override
    public void handleCompletion(QuorumErrorState d, ExecutionPolicy exec) {
        // The delegate must also be a CompletionHandler; otherwise the cast throws
        // ClassCastException, though the resource is still closed.
        try {
            ((CompletionHandler)delegate).completeWith(d, exec);
        } finally {
            resource.close();
        }
    }
}
