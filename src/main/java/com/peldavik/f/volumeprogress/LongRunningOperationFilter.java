/*
 * Guava predicate that keeps only tracked operations whose elapsed processing time exceeds the
 * tracker's threshold.
 */
package com.peldavik.f.volumeprogress;

import com.google.common.base.Predicate;

class LongRunningOperationFilter implements Predicate {
    final LongRunningOperationTracker tracker;

    LongRunningOperationFilter(LongRunningOperationTracker tracker) {
        this.tracker = tracker;
    }

    public boolean isOverThreshold(TrackedOperation op) {
        if (op.getElapsedMs() > tracker.thresholdMs) {
            // Filtering has a side effect: each match is marked long-running, which bumps the
            // global metric at most once per operation.
            op.markLongRunning();
            return true;
        }
        return false;
    }

    @Override
    public boolean apply(Object op) {
        return isOverThreshold((TrackedOperation) op);
    }
}
