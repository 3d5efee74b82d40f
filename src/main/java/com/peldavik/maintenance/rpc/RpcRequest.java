package com.peldavik.maintenance.rpc;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.metrics.MetricTimer;

/** A request that can be queued by the {@link LocalRequestLimiter}.
 * Subclasses send the actual RPC.
 */
public abstract class RpcRequest implements Cancellable, Comparable {

    /** Amount added to the penalty each time the request is put back into
     * the backlog. */
    private static final long PENALTY_STEP = 1000;

    /** Maximum penalty. */
    private static final long MAX_PENALTY = 10000;

    // Task this request belongs to.
    private final String taskId;

    private final int priority;

    // metrics and pretty printing
    private final TrackedOperation operation;
    private MetricTimer latencyTimer;

    Callback responseHandler;
    protected long sequence;

    boolean runAsync;

    private long penalty;

    public RpcRequest(String taskId,
                      int priority,
                      TrackedOperation operation) {
        this.taskId = taskId;
        this.priority = priority;
        this.operation = operation;
    }

    /**
     * Sends out this request; the response is delivered to the given
     * callback.
     */
    public abstract void deliver(Callback responseHandler);

    String getName() {
        return operation.getOperationId();
    }

    String getTaskId() {
        return taskId;
    }

    /**
     * Each retry adds 1000, capped at 10000, so the effective time of a retried request grows by
     * at most 10000.
     */
    void addPenalty() {
        penalty = Math.min(MAX_PENALTY, penalty + PENALTY_STEP);
    }

    /** Called when the request is sent. */
    void markSent() {
        // A non-null timer means the request is in flight; sending it twice fails here.
        Preconditions.checkState(latencyTimer == null,
                "RPC has already been sent: " + toString());
        operation.markStarted();
        LocalRequestLimiter.INFLIGHT_GAUGE.add(describeRequest(), 1.0);
        latencyTimer = LocalRequestLimiter.LATENCY_METRIC.qualifiedTimer(describeRequest());
    }

    /** Called by the {@link LocalRequestCallback} when a response for the
     * request has arrived. Returns false if it was already processed. */
    boolean markCompleted() {
        // The timer is null both before markSent() and after a first completion, so later
        // responses are ignored.
        if (latencyTimer == null) {
            // Already processed before, only log a warning.
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(t:%s) Operation %s was already processed, " +
                            "this may happen on temporary device stall.",
                    taskId, getName());
            return false;
        }

        // Record the timer, marks completion of this task.
        latencyTimer.stop();
        latencyTimer = null;
        LocalRequestLimiter.INFLIGHT_GAUGE.add(describeRequest(), -1.0);
        operation.markStopped();
        return true;
    }

    /** Called by the {@link LocalRequestLimiter} to signal that the request
     * has been released from the limiter. */
    void signalReleased() {
        operation.finish();
    }

    private String describeRequest() {
        return "request=" + getName();
    }

    /**
     * Sequence plus retry penalty, for example sequence 42 after 3 retries gives 3042.
     */
    private long effectiveTime() {
        return sequence + penalty;
    }

    /**
     * Higher priority sorts first; ties go by effective time, then by sequence. This ordering is
     * also what the backlog set uses for equality.
     */
    public int compareWith(RpcRequest other) {
        int priorityRel = Integer.compare(other.priority, priority);
        if (priorityRel != 0) {
            return priorityRel;
        }
        int timeRel = Long.compare(effectiveTime(), other.effectiveTime());
        if (timeRel != 0) {
            return timeRel;
        }
        return Long.compare(sequence, other.sequence);
    }

    @Override
    public String describe() {
        return "task: " + getTaskId() + ", request: " + getName();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(Object object) {
        return compareWith((RpcRequest) object);
    }
}
