package com.peldavik.foundation.concurrent;

import com.google.common.collect.Lists;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge2;
import com.peldavik.metrics.RetryCounter;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * A shard of a pool that accepts and queues operations. Operations
 * are executed on a <code>WorkerScheduler</code>. Only one operation of a
 * shard is scheduled at a time; further operations are backlogged.
 * A shard holds at most <code>capacity</code> backlogged operations.
 */
public class ShardExecutor {
    private static final Gauge2 backlogLengthMetric = new Gauge2(
            "/threading/shard_backlog/backlog_current_length", Metrics.MetricDescription.Unit.NO_UNIT,
            "Current number of backlogged operations");
    private static final Counter3 backloggedMetric = new Counter3(
                    "/threading/shard_backlog/backlogged_operations", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Total number of backlogged operations");

    static final TimeConstant queueFullWaitDelay =
        new TimeConstant("blockingExecutor.fullQueueWaitDelay", 10, TimeUnit.MILLISECONDS);
    static final RetryCounter retriesMetric = new RetryCounter("/executor/blocking_retry_on_queue_full_count",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of blocking execution retries due to full queues");

    private ShardedRunnable owner;
    /**
     * Backlog of operations waiting for the current owner to finish.
     */
    private Queue queue;
    private final Object shardKey;
    private final int capacity;
    private final String poolName;
    private final WorkerScheduler executor;
    private final boolean blocking;

    /**
     * @param capacity Size of the backlog queue.
     */
    ShardExecutor(Object shardKey, int capacity,
                  boolean blocking, String poolName,
                  WorkerScheduler executor) {
        this.shardKey = shardKey;
        this.capacity = capacity;
        this.poolName = poolName;
        this.executor = executor;
        this.blocking = blocking;
        this.queue = new ArrayDeque(capacity);
    }

    public void enqueueBlocking(ShardedRunnable runnable) {
        // true means retry: a full backlog, or a refused runnable while the scheduler still has
        // pending work.
        while (tryEnqueue(runnable, executor)) {
            if (!blocking) {
                // A non-blocking shard reports queue full instead of retrying.
                runnable.deliverError(ErrorResponses.queueFull(poolName + " shard " + shardKey));
                return;
            }
            retriesMetric.increment("pool=" + poolName + ","
                    + "shard=" + runnable.getShardKey());
            try {
                Thread.sleep(queueFullWaitDelay.getInMs());
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the operation with an error.
                Thread.currentThread().interrupt();
                runnable.deliverError(ErrorResponses.ioError(e.getMessage()));
                return;
            }
            // Clears the execution context before the next attempt.
            ExecutionContext.clear();
        }
    }

    /**
     * Try to schedule an operation indicated by the given <code>ShardedRunnable</code>
     * to be executed by the given <code>WorkerScheduler</code>.
     *
     * @return Whether the operation must be retried, because a queue is full
     * or the scheduler did not accept it.
     */
    boolean tryEnqueue(ShardedRunnable runnable, WorkerScheduler sched) {
        assert runnable.getShardKey().equals(shardKey);

        switch (tryAcquire(runnable)) {
            case ACQUIRED:
                if (sched.enqueue(runnable)) {
                    return false;
                } else {
                    // The scheduler did not accept the runnable: undo the acquisition. A runnable
                    // backlogged meanwhile takes the shard over; as no caller retries it, it fails
                    // if the scheduler refuses it too.
                    runnable.resetState();
                    runnable.flags = null;
                    ShardedRunnable next;
                    while ((next = pollOrRelease()) != null) {
                        // Drops the refused runnable's reference; next keeps its own.
                        onRelease();
                        if (sched.enqueue(next)) {
                            break;
                        }
                        next.flags = null;
                        next.deliverError(ErrorResponses.queueFull(poolName + " shard " + shardKey));
                    }
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Executor %s:"
                        + " Queue full or closed, dropping %s",
                        sched.getName(), runnable);
                    // The scheduler has no pending work, so the refused runnable fails instead
                    // of retrying.
                    if (!sched.hasPending()) {
                        runnable.deliverError(
                            ErrorResponses.getErrorResponse(
                                RPC.ErrorType.DEVICE_NOT_AVAILABLE,
                                "Executor %s is shut down", poolName));
                        return false;
                    }
                    return true;
                }
            case BACKLOGGED:
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "%s %s backlogged in shard %s",
                            poolName, runnable, getShardKey());
                }
                return false;
            case QUEUE_FULL:
                return true;
        }

        // Should not get here
        assert false;
        return true;
    }


    /**
     * The <i>shardKey</i> value this instance serializes the execution of operations for.
     */
    Object getShardKey() {
        return shardKey;
    }

    synchronized int size() {
        return queue.size();
    }

    synchronized List describe() {
        List desc = Lists.newArrayList();
        desc.add("refs: " + refCount() + " locked: " + isLocked());
        for (Object runnable : queue) {
            desc.add(runnable.toString());
        }
        return desc;
    }

    /**
     * Try to acquire this shard executor for the given runnable. A ShardExecutor may
     * only be acquired if there is no other runnable that currently owns the shard.
     * Otherwise the runnable is backlogged if the backlog has capacity for further entries.
     * @return see {@link ShardState}
     */
    synchronized ShardState tryAcquire(ShardedRunnable runnable) {
        // A runnable may hold a place in only one shard at a time; flags records which shard.
        assert runnable.flags == null : runnable;
        if (owner == null) {
            // onAcquire is called for both the owner and backlogged entries, but not for
            // QUEUE_FULL.
            onAcquire();
            this.owner = runnable;
            runnable.flags = this;
            return ShardState.ACQUIRED;
        }
        // The owner is not counted, so a shard holds capacity backlogged runnables plus one
        // running.
        if (queue.size() >= capacity) {
            return ShardState.QUEUE_FULL;
        }
        onAcquire();
        queue.add(runnable);
        backlogLengthMetric.increment();
        backloggedMetric.increment();
        runnable.flags = this;

        return ShardState.BACKLOGGED;
    }


    /**
     * Release the <tt>ShardExecutor</tt> from its current owner.
     */
    synchronized void release() {
        assert owner != null;
        this.owner = null;
        // Clears the owner only; backlogged runnables stay queued until a caller takes them.
        onRelease();
    }

    /**
     * True iff this shard is currently acquired by a runnable.
     */
    boolean isLocked() {
        // Reads owner without the monitor, so the result may be stale from another thread.
        return owner != null;
    }

    /**
     * Removes and returns all backlogged operations of this shard.
     */
    synchronized Collection drainQueue() {
        Queue oldQueue = queue;
        // Swaps in a new queue so callers can handle the drained runnables outside the monitor.
        queue = new ArrayDeque(capacity);
        int qDrained = onDrained(oldQueue.size());
        assert qDrained >= 0;
        // Sets the gauge to the drained count rather than lowering it.
        backlogLengthMetric.set(oldQueue.size());
        return oldQueue;
    }

    /**
     * Pull next operation from queue. May return null.
     * Assumes this ShardExecutor is locked.
     */
    synchronized ShardedRunnable pollNext() {
        assert isLocked() : this;
        ShardedRunnable nextOp = (ShardedRunnable) queue.poll();
        if (nextOp == null) {
            return null;
        }
        ShardExecutor.backlogLengthMetric.decrement();
        return nextOp;
    }

    /**
     * Pull the next operation from the queue, if there is any. If none is
     * available, release the lock.
     * @return the next task or <b>null</b> if none is available
     */
    synchronized ShardedRunnable pollOrRelease() {
        assert isLocked() : this;

        ShardedRunnable next = (ShardedRunnable)queue.poll();

        // Releasing in the same synchronized step as the empty poll keeps tryAcquire from
        // backlogging a runnable that no one would run.
        if (next == null) {
            release();
            return null;
        }
        ShardExecutor.backlogLengthMetric.decrement();
        return next;
    }

    @Override
    public String toString() {
        return shardKey + "(refs:" + refCount()
            + ((owner != null) ? ", locked by" + owner : "")
            + (!queue.isEmpty() ? ", " + queue.size() + " queued" : "")
            + ")";
    }

    protected void onAcquire() {
    }
    protected boolean onRelease() {
        return false;
    }
    protected int onDrained(int numDrained) {
        return 0;
    }
    protected int refCount() {
        return 0;
    }
    protected boolean isAccepting() {
        return true;
    }

    public void onShutdown() {
    }
}
