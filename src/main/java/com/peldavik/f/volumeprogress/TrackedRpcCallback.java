/*
 * Wraps an RPC ResponseCallback so the tracked operation is finished, its timer stopped and its
 * entry dropped from the active set, when a response arrives.
 */
package com.peldavik.f.volumeprogress;

import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

/** Wraps a callback in order to track when the operation completes. */
class TrackedRpcCallback implements ResponseCallback {
    private final TrackedOperation operation;

    private final ResponseCallback delegate;

    final LongRunningOperationTracker tracker;

    TrackedRpcCallback(LongRunningOperationTracker tracker, TrackedOperation operation,
        ResponseCallback delegate) {
        this.tracker = tracker;
        this.operation = operation;
        this.delegate = delegate;
    }

    @Override
    public void handleResponse(RpcControl response) {
        // Finished before delegating, so the delegate's processing time is not counted; the
        // response content is not inspected, so every response finishes the operation alike.
        tracker.finishOperation(operation);
        delegate.handleResponse(response);
    }
}
