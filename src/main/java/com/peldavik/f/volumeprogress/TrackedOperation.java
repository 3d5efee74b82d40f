/*
 * Records one in-flight operation: fixed identity fields, a changeable current RPC target and a
 * pausable processing timer. markStarted and markStopped bracket running spans that accumulate,
 * and getElapsedMs adds any open span. This lets the tracker test its threshold while the
 * operation is pending and again when finish hands it back. fillProto exports the state as a
 * LongRunningOperation message.
 */
package com.peldavik.f.volumeprogress;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.rpc.RpcTargets;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackedOperation {
    private final String operationId;

    private final Object subject;

    private final Collection rpcTargets;

    private final String details;

    private final long startTimestampMs;

    /**
     * Set by markLongRunning, not by finish, so the global metric counts each operation at most
     * once.
     */
    private final AtomicBoolean finished;

    private volatile String currentRpcTarget;

    /**
     * running stats. synchronized.
     */
    private long accumulatedTimeMs;

    /**
     * Start reading of the open span, or 0 when stopped; like accumulatedTimeMs it holds nanoTime
     * units, not milliseconds.
     */
    private long runningSinceMs;

    /**
     * Cached serialized state. Only fixed fields will be filled.
     */
    private TaskProgress.LongRunningOperation.Builder operationBuilder;

    final LongRunningOperationTracker tracker;

    /**
     * Note: This is instantiated within LongRunningOperationTracker.
     */
    TrackedOperation(LongRunningOperationTracker tracker, String operationId,
            Object subject, String currentRpcTarget, Collection rpcTargets, String details,
            long startTimestampMs) {
        this.tracker = tracker;
        // Checked only with assertions enabled: at least one target, and a valid non-null current
        // target.
        assert rpcTargets.size() > 0;
        assert currentRpcTarget != null;
        assert RpcTargets.isValidTarget(currentRpcTarget) : currentRpcTarget;
        assert RpcTargets.areValidTargets(rpcTargets) : rpcTargets;
        this.operationId = operationId;
        this.subject = subject;
        this.currentRpcTarget = currentRpcTarget;
        this.rpcTargets = rpcTargets;
        this.details = details;
        this.startTimestampMs = startTimestampMs;
        this.finished = new AtomicBoolean(false);
    }

    public String getOperationId() {
        return operationId;
    }

    /** Marks the operation as started, resuming processing time keeping. */
    public synchronized void markStarted() {
        assert runningSinceMs == 0;
        runningSinceMs = Clock.nanoTime();
    }

    /**
     * Marks the operation as stopped, pausing the processing time keeping.
     * Repeated calling will no-op.
     */
    public synchronized void markStopped() {
        if (runningSinceMs == 0) {
            return;
        }

        long endMs = Clock.nanoTime();
        long startMs = runningSinceMs;
        // Example: a span from 2_000_000_000 to 5_500_000_000 ns adds 3_500_000_000, reported as
        // 3500 ms.
        accumulatedTimeMs += Math.abs(endMs - startMs);
        runningSinceMs = 0;
    }

    /** Updates the target that this operation is currently using. */
    public void setCurrentRpcTarget(String rpcTarget) {
        assert rpcTarget != null;
        this.currentRpcTarget = rpcTarget;
    }

    /** Marks the operation is no longer in flight. */
    public void finish() {
        // Delegates to the tracker, which removes the operation from the active set, stops its
        // timer and, if elapsed time exceeds the threshold, counts it as long-running.
        tracker.finishOperation(this);
    }

    /** Fills the builder of the serialized object. */
    TaskProgress.LongRunningOperation.Builder fillProto() {
        // Fixed fields are built once and cached; later calls reuse the builder.
        if (operationBuilder == null) {
            operationBuilder = TaskProgress.LongRunningOperation.newBuilder()
                    .setOperationId(operationId)
                    .addAllRpcTarget(rpcTargets)
                    .setStartTimestampMs(startTimestampMs);
            if (subject != null) {
                if (subject instanceof ByteString) {
                    operationBuilder.setSubjectBytes((ByteString) subject);
                } else {
                    operationBuilder.setSubject(String.valueOf(subject));
                }
            }
            if (details != null) {
                operationBuilder.setDetails(details);
            }
        }

        // Target and elapsed time change over the operation's life, so each call overwrites them
        // on the cached builder.
        return operationBuilder
                .setCurrentRpcTarget(currentRpcTarget)
                .setTimeSpendProcessingMs(getElapsedMs());
    }

    final synchronized long getElapsedMs() {
        // An open span is measured up to now; the total is truncated to whole milliseconds, e.g.
        // 2_999_999 ns gives 2.
        long runningMs = (runningSinceMs == 0) ? 0 : Math.abs(Clock.nanoTime() - runningSinceMs);
        return (accumulatedTimeMs + runningMs) / 1_000_000;
    }

    final void markLongRunning() {
        // getAndSet makes the check atomic, so concurrent flags from the filter and
        // finishOperation increment only once.
        if (!finished.getAndSet(true)) {
            // increment only once
            LongRunningOperationTracker.totalLongRunningOperationsMetric.increment();
        }
    }
}
