package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;

/**
 * Response sink that can additionally complete with a quorum error state.
 */
public abstract class CompletionHandler<T> extends ResponseSink<T> {

    /**
     * Shared, stateless instance; every call on it does nothing.
     */
    private static final CompletionHandler noOpHandler =
            new NoOpCompletionHandler();

    /**
     * Passes the error state to {@link #handleCompletion}.
     *
     * @param errorState
     */
    public final void completeWith(QuorumErrorState errorState,
            ExecutionPolicy policy) {
        handleCompletion(errorState, policy);
    }

    /**
     * Invoked with the error state of the replicas.
     */
    public abstract void handleCompletion(QuorumErrorState errorState,
            ExecutionPolicy policy);

    /**
     * Passes the object to {@link #handleObject}.
     */
    public final void completeObject(Object success, ExecutionPolicy policy) {
        // Successes routed here reach handleObject, which ignores them unless overridden.
        handleObject(success, policy);
    }

    /**
     * Does nothing by default.
     */
    public void handleObject(Object success, ExecutionPolicy policy) {
        // ignored.
    }

    public static CompletionHandler getNoOp() {
        return noOpHandler;
    }
}
