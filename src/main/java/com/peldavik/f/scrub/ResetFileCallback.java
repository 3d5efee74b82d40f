/*
 * Adapts the OperationResult a ReplicaResultCollector delivers into a plain success or failure for
 * the caller's Callback.
 */
package com.peldavik.f.scrub;

import com.peldavik.foundation.concurrent.Callback;

import java.io.IOException;

class ResetFileCallback extends Callback<OperationResult, Void> {
    final ReplicaSetOperations owner;
    final Callback cb;
    
    ResetFileCallback(ReplicaSetOperations owner, Callback cb) {
        this.owner = owner;
        this.cb = cb;
    }
    
    @Override
    public void handle(OperationResult result) {
        if (result.getFailureCount() == 0) {
            cb.onSuccess(null);
        }
        else {
            // Only the first error is reported, and an identity check against the collector's
            // sentinel swaps it for the replica-set-level error; one skipped device followed by
            // one failed RPC reports the set-level error.
            if (result.getErrors().get(0) == ReplicaResultCollector.inaccessibleError) {
                cb.onFailure(ReplicaSetOperations.inaccessibleError);
            }
            else {
                cb.onFailure((IOException)result.getErrors().get(0));
            }
        }
    }
    
    @Override
    public void onError(Void v) {
        throw new UnsupportedOperationException("This block should be unreachable.");
    }
}
