/*
 * Adds quorum-failure handling to a delegating handler and passes each failure on unchanged.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;

/**
 * Forwards results, errors and quorum failures unchanged to the caller's sink.
 */
class PassThroughHandler extends DelegatingHandler<Object> {

    PassThroughHandler(ResponseSink delegate) {
        super(delegate);
    }

    @Override
    public void handleCompletion(QuorumErrorState errorState, ExecutionPolicy policy) {
        // A CompletionHandler delegate gets the full error state to handle itself; any other sink
        // receives only the quorum error.
        if (getDelegate() instanceof CompletionHandler) {
            ((CompletionHandler) getDelegate()).completeWith(errorState, policy);
        } else {
            getDelegate().submitError(errorState.getQuorumError(), policy);
        }
    }
}
