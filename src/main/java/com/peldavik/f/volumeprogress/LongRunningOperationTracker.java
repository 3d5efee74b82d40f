package com.peldavik.f.volumeprogress;

import com.google.common.collect.Iterators;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks the active operations and reports those taking unusually long time to
 * complete. These are aggregated in {@link TaskProgress.LongRunningOperation}.
 */
public class LongRunningOperationTracker {

    /**
     * Operations running longer than this (default 5 minutes) count as long-running.
     */
    static final TimeConstant longRunningOperationThreshold;
    static final Counter3 totalLongRunningOperationsMetric;

    static {
        longRunningOperationThreshold = new TimeConstant(
                "tasks.progressWatchdog.longRunningOperationThreshold", 5 * 60,
                TimeUnit.SECONDS);
        totalLongRunningOperationsMetric = new Counter3(
                "tasks/progress_watchdog/total_long_running_operations_count",
                Metrics.MetricDescription.Unit.NO_UNIT,
                "The total number operations considered long-running during maintenance task execution.");

    }

    /**
     * The set of operations started but not finished. Filtered in
     * {@link #longRunningOperationIterator()}.
     */
    private final Set operations = Collections.newSetFromMap(new ConcurrentHashMap());

    /**
     * Counts only operations that were long-running when they finished. Open ones are counted
     * separately in fillProgress.
     */
    private final AtomicLong totalLongRunningCount = new AtomicLong();

    final long thresholdMs;

    public LongRunningOperationTracker() {
        thresholdMs = longRunningOperationThreshold.getInMs();
    }

    int operationCount() {
        return operations.size();
    }

    long getTotalLongRunningCount() {
        return totalLongRunningCount.get();
    }

    /**
     * The iterator is lazy. Filtering marks each over-threshold operation as long-running as a
     * side effect.
     */
    Iterator longRunningOperationIterator() {
        return Iterators.filter(operations.iterator(), new LongRunningOperationFilter(this));
    }

    /**
     * Starts an operation. Must be finished with
     * {@link TrackedOperation#finish()} when no longer exists. Must be marked
     * as started with {@link TrackedOperation#markStarted()} when actually
     * started.
     *
     * @param operationId a name for the operation, e.g. setSegmentLocations.
     * @param subject to what object the operation applies, e.g. a fileId (can
     *            be null).
     * @param rpcTarget target UUID.
     * @param details more details for the operation, e.g. the snapshot ID.
     */
    public TrackedOperation startOperation(String operationId, Object subject, String rpcTarget,
            String details) {
        // The single target doubles as the whole target list; it must be non-null.
        return startOperation(operationId, subject, rpcTarget, Collections.singletonList(rpcTarget),
            details);
    }

    public TrackedOperation startOperation(String operationId, Object subject, String rpcTarget,
            Collection rpcTargets) {
        return startOperation(operationId, subject, rpcTarget, rpcTargets, null);
    }

    public TrackedOperation startOperation(String operationId, Object subject, String rpcTarget) {
        return startOperation(operationId, subject, rpcTarget,
            Collections.singletonList(rpcTarget), null);
    }

    public TrackedOperation startOperation(String operationId, Object subject, String rpcTarget,
            Collection rpcTargets, String details) {
        TrackedOperation op = new TrackedOperation(this, operationId, subject, rpcTarget, rpcTargets,
            details, Clock.currentTimeMillis());
        operations.add(op);
        return op;
    }

    public Callback startTrackedCallback(String operationId, Object subject,
            String rpcTarget, Collection rpcTargets, Callback callback) {
        TrackedOperation op = startOperation(operationId, subject, rpcTarget,
            rpcTargets);
        // Timing starts at once for callback-tracked operations; plain startOperation leaves this
        // to the caller.
        op.markStarted();
        return new TrackedCallback(this, op, callback);
    }

    public Callback startTrackedCallback(String operationId, Object subject,
            String rpcTarget, Callback callback) {
        return startTrackedCallback(operationId, subject, rpcTarget,
            Collections.singletonList(rpcTarget), callback);
    }

    public ResponseCallback startTrackedRpcCallback(String operationId, Object subject,
            String rpcTarget, String details, ResponseCallback callback) {
        TrackedOperation op = startOperation(operationId, subject, rpcTarget,
            Collections.singletonList(rpcTarget), details);
        op.markStarted();
        return new TrackedRpcCallback(this, op, callback);
    }

    /**
     * Removing first keeps a finishing operation out of later reports. Elapsed time is frozen by
     * markStopped before the threshold check.
     */
    final void finishOperation(TrackedOperation operation) {
        operations.remove(operation);
        operation.markStopped();
        if (operation.getElapsedMs() > thresholdMs) {
            // Long running
            operation.markLongRunning();
            totalLongRunningCount.getAndIncrement();
        }
    }
}
