package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.BackupOperation;
import com.peldavik.data.replication3.ReplicationOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metrics.Counter;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.locks.StampedLock;

/**
 * Holds the queue of pending operations of a file and its
 * {@code operationsHandler}. The queue is guarded by a stamped lock,
 * the handler by the monitor of this object.
 */
public abstract class FileOperationQueue extends BackupOperation {

    private static final ErrorResponse tooManyOpsError = ErrorResponses.queueFull(
            "File open in progress, and too many operations already waiting");

    private final Counter[] operationCounters;
    private volatile ReplicaOperations operationsHandler;
    private final int maxQueuedOps;
    private final StampedLock stateLock;

    private volatile Queue<ReplicationOperation> pendingOps;

    /**
     * Highest priority of the pending operations, -4 if none are pending.
     */
    private volatile int highestSequence;

    /**
     * Marks the file handle as stale. The handler may only be cleared
     * when this is set.
     */
    public volatile boolean stale;

    protected FileOperationQueue(
            ByteString fileKey,
            DeviceTarget osdInodeId,
            Counter[] operationCounters,
            int maxQueuedOps) {
        super(fileKey, osdInodeId);

        this.operationCounters = operationCounters;
        this.maxQueuedOps = maxQueuedOps;
        stateLock = new StampedLock();
        // Sized to the limit, which enqueue never exceeds.
        pendingOps = new ArrayDeque<ReplicationOperation>(maxQueuedOps);
        highestSequence = -4;

        operationsHandler = ReplicaStates.initial();
        // Counters are indexed by role ordinal. Each live handler is counted exactly once.
        operationCounters[this.operationsHandler.getReplicaState().ordinal()].increment();
    }

    public int getHighestSequence() {
        return highestSequence;
    }

    /**
     * @return true once the file handle is stale, i.e. the file was closed.
     */
    public boolean isClosed() {
        return stale;
    }

    /**
     * Enqueues an operation unless the queue is full.
     *
     * @param operation
     * @return an error if the queue is full, {@code null} otherwise.
     */
    public ErrorResponse enqueue(ReplicationOperation operation) {
        final long stamp = stateLock.writeLock();
        try {
            // queue shouldn't get too long...
            if (pendingOps.size() >= maxQueuedOps) {
                return tooManyOpsError;
            }

            pendingOps.add(operation);

            // Tracks the highest priority seen; -4 marks an empty queue.
            this.highestSequence = Math.max(this.highestSequence,
                    operation.getPriority());
        } finally {
            stateLock.unlock(stamp);
        }
        return null;
    }

    /**
     * Removes all pending operations and replaces them with an empty queue.
     *
     * @return the operations that were pending.
     */
    public Queue<ReplicationOperation> drainPending() {
        final long stamp = stateLock.writeLock();
        try {
            // The old queue is handed to the caller exclusively; new operations go to the fresh
            // one.
            final Queue<ReplicationOperation> next = this.pendingOps;
            this.pendingOps = new ArrayDeque<ReplicationOperation>(maxQueuedOps);
            this.highestSequence = -4;
            return next;
        } finally {
            stateLock.unlock(stamp);
        }
    }

    /**
     * Returns the currently loaded handler without checking state.
     * @return the handler, or the initial handler if none is set.
     */
    public ReplicaOperations getOperationsHandler() {
        final ReplicaOperations handler = this.operationsHandler;
        if (handler == null) {
            return ReplicaStates.initial();
        }
        return handler;
    }

    /**
     * Returns the currently loaded handler if it is ready, not failed and no
     * operations are pending.
     * @return the handler, or {@code null} otherwise.
     */
    public ReplicaOperations getReadyHandler() {
        long stamp = 0;
        do {
           // Optimistic read that retries if a writer intervened. The handler is volatile and not
           // covered by the stamp; only pendingOps is.
           stamp = stateLock.tryOptimisticRead();
           final ReplicaOperations handler = getOperationsHandler();
           if (handler.isReady() && (handler.getReplicaState() != ReplicaRole.FAILED)
                   && pendingOps.isEmpty()) {
               if (stateLock.validate(stamp)) {
                   return handler;
               }
           } else {
               return null;
           }
        } while (true);
    }

    public boolean isPendingEmpty() {
        long stamp = 0;
        do {
            stamp = stateLock.tryOptimisticRead();
            final boolean empty = pendingOps.isEmpty();
            if (stateLock.validate(stamp)) {
                return empty;
            }
        } while (true);
    }

    public int getPendingSize() {
        long stamp = 0;
        do {
            stamp = stateLock.tryOptimisticRead();
            final int size = pendingOps.size();
            if (stateLock.validate(stamp)) {
                return size;
            }
        } while (true);
    }

    /**
     * Sets a new handler and shuts down the old one.
     * @param replicaStatus
     *      only replaces an old handler if it had that {@code replicaStatus}.
     *      null means an unconditional replacement.
     * @param next
     * @return {@code false} if an {@code replicaStatus != null} mismatch was found.
     * @throws ErrorResponseException
     *      if the handler has already been cleared.
     */
    public synchronized boolean setHandler(ReplicaRole replicaStatus,
            ReplicaOperations next) throws ErrorResponseException {
        return setHandlerAndRun(replicaStatus, next, ReplicationHook.DEFAULT);
    }

    /**
     * @see #setHandler(ReplicaRole, ReplicaOperations)
     *
     * @param expectedState
     * @param next
     * @param onHandlerSet
     *      invoked after the new handler has been set.
     * @return
     * @throws ErrorResponseException
     */
    public synchronized boolean setHandlerAndRun(
            ReplicaRole expectedState,
            ReplicaOperations next,
            ReplicationHook onHandlerSet) throws ErrorResponseException {
        assert next != null;
        // A null handler means clearHandler already ran, which it only does once the file is
        // stale.
        if (this.operationsHandler == null) {
            assert this.stale : "No operations handler but not stale.";
            throw new ErrorResponseException(
                    ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "file has been closed concurrently");
        }
        if ((expectedState != null)
                && (this.operationsHandler.getReplicaState() != expectedState)) {
            return false;
        }

        // Decrement for the old role before incrementing for the new one, so the counts stay
        // balanced.
        operationCounters[operationsHandler.getReplicaState().ordinal()].decrement();
        this.operationsHandler.shutdown();

        this.operationsHandler = next;
        operationCounters[next.getReplicaState().ordinal()].increment();

        // The hook runs while the monitor is still held.
        onHandlerSet.onHandlerSet(this);
        return true;
    }

    /**
     * Shuts down and clears the handler. Only allowed once the file handle
     * is stale.
     */
    public synchronized void clearHandler() {
        // Shutdown happens before the counter decrement, while the handler is still referenced.
        assert this.stale: "Operations handler is supposed to be "
                + "cleared, without the file handle being stale.";
        this.operationsHandler.shutdown();
        operationCounters[operationsHandler.getReplicaState().ordinal()].decrement();
        this.operationsHandler = null;
    }

    /**
     * Fails all pending operations.
     *
     * @param error
     * @param quorumState
     */
    protected void failPending(ErrorResponse error, QuorumErrorState quorumState) {
        // Operations are failed outside the lock after draining. Any enqueued after the drain are
        // not failed here.
        final Queue<ReplicationOperation> myTrain = drainPending();

        for (ReplicationOperation op : myTrain) {
            op.setFailure(quorumState);
            op.getCallback().onFailure(error);
        }
    }
}
