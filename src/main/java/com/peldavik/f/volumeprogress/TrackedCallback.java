/*
 * Wraps a Callback so the tracker removes the operation from its active set and stops its timer
 * before the outcome reaches the wrapped callback.
 */
package com.peldavik.f.volumeprogress;

import com.peldavik.foundation.concurrent.Callback;

/** Wraps a callback in order to track when the operation completes. */
class TrackedCallback extends Callback {
    private final TrackedOperation operation;

    private final Callback delegate;

    final LongRunningOperationTracker tracker;

    TrackedCallback(LongRunningOperationTracker tracker, TrackedOperation operation,
        Callback delegate) {
        this.tracker = tracker;
        this.operation = operation;
        this.delegate = delegate;
    }

    @Override
    public void cancel() {
        // Cancellation still finishes the operation so it leaves the active set; only the
        // superclass cancel runs here, and the delegate is not called.
        tracker.finishOperation(operation);
        super.cancel();
    }

    @Override
    public void handle(Object value) {
        // Finishing first means the recorded elapsed time excludes the delegate's own handling.
        tracker.finishOperation(operation);
        delegate.onSuccess(value);
    }

    @Override
    public void onError(Object error) {
        tracker.finishOperation(operation);
        delegate.onFailure(error);
    }
}
