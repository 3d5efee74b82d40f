/*
 * Serializes a transaction by holding per-key latches from the database's latch table. Each lookup
 * takes a read latch, or a write latch when the value will be modified, records the key in a read
 * or write set, and queries the store at the transaction's version. On flush, commit write-latches
 * every buffered key, applies the batch and its reads locally under a sequence number from the
 * store, and submits an update log entry. close releases all held latches. The callback fires once
 * every expected result has arrived: the commit result, plus the checkpoint result when
 * checkpointing.
 */
package com.peldavik.database.transaction;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * A transaction that is marked "isolated", i.e. all serialization of operations is guaranteed by
 * acquiring locks for all items relevant in the transaction.
 *
 */
public class IsolatedTransaction extends ErrorClassifier {
    public static final Counter3 DOUBLE_LOOKUPS =
            new Counter3("/db/transaction_double_lookups", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of latches for the same key in that were acquired "
                            + "multiple times in a single transaction");
    private static final boolean DEBUG_ENABLED = false;
    /**
     * When initialized, it tracks the transaction open on each thread; the constructor reports an
     * existing one as fatal and close clears it.
     */
    private static ThreadLocal currentTransaction;

    private final LatchTable locks;
    private final Callback callback;
    /**
     * Keys latched for reading. A key moves from here to writeSet on upgrade, and acquireRead
     * skips keys held in either set, so a key is never in both sets.
     */
    private final Set readSet;
    private final Set writeSet;

    /**
     * Denotes whether any latch had been requested for this transaction.
     */
    private boolean hasLocks;

    private LogSequenceNumber commitLsn;

    /**
     * Deliveries still awaited before the callback fires: set to 1, or to 2 for a checkpoint, and
     * decremented atomically by each result setter through outstandingUpdater, which requires a
     * volatile int field.
     */
    private volatile int outstandingCallbackInvocations;
    private LogSequenceNumber checkpointLsn;
    private boolean commitRequested;
    private RPC.RPCHeader.ErrorResponse checkpointError;
    private LogSequenceNumber commitLsnResult;
    private RPC.RPCHeader.ErrorResponse commitError;

    private String creationStackTrace;

    /**
     * An optional action executed before the commit takes place and there are changes to commit.
     */
    private Runnable onCommitAction;

    private static final AtomicIntegerFieldUpdater outstandingUpdater = AtomicIntegerFieldUpdater
            .newUpdater(IsolatedTransaction.class, "outstandingCallbackInvocations");

    IsolatedTransaction(Database database, IsolationLevel isolationLevel, Callback callback) {
        super(database, isolationLevel, database.prepareRead(isolationLevel.readOnly, true,
                isolationLevel.lowPriority));
        this.locks = database.getLockTable();
        this.callback = callback;
        this.readSet = new HashSet();
        this.writeSet = new HashSet();
        if (currentTransaction != null) {
            if (currentTransaction.get() != null) {
                FatalErrorHandler.handle(new Throwable("Unfinished transaction: "
                        + creationStackTrace));
            }
            currentTransaction.set(this);
            creationStackTrace = Arrays.toString(Thread.currentThread().getStackTrace());
        }
    }

    @Override
    public void checkpoint() {
        commitRequested = true;
    }

    @Override
    public void setCheckpoint(LogSequenceNumber commitLsn) {
        this.commitLsn = commitLsn;
    }

    /**
     * @param latchKey a key
     * @return true if that key exists within the transactions db-version.
     */
    @Override
    protected boolean lookupExists(LogSequenceNumber databaseVersion, BatchKey latchKey) {
        assert state == TransactionState.RUNNING : "invalid transaction state: " + state;
        acquireRead(latchKey);
        // The latch is taken before the query and kept until close, so the read stays covered by
        // the transaction's lock.
        return store.queryWithMessageInternal(latchKey.getIndex(), databaseVersion, latchKey.getKeyBytes());
    }

    @Override
    protected byte[] lookupValue(LogSequenceNumber databaseVersion, BatchKey latchKey) {
        assert state == TransactionState.RUNNING : "invalid transaction state: " + state;
        acquireRead(latchKey);
        return store.queryBytes(latchKey.getIndex(), databaseVersion, latchKey.getKeyBytes());
    }

    @Override
    protected Message lookupMessage(LogSequenceNumber databaseVersion, BatchKey latchKey,
            Message instance, boolean modifyInTransaction) {
        assert state == TransactionState.RUNNING : "invalid transaction state: " + state;
        // A caller that intends to modify the value takes the write latch up front, which avoids a
        // later read-to-write upgrade when commit latches its keys.
        if (modifyInTransaction) {
            acquireWrite(latchKey);
        } else {
            acquireRead(latchKey);
        }
        return store
                .invokeWithMessage(latchKey.getIndex(), databaseVersion, latchKey.getKeyBytes(), instance);
    }

    private void acquireRead(BatchKey target) {
        assert state == TransactionState.RUNNING : "invalid transaction state: " + state;
        // A key already held in either mode is not latched again, because a held write latch
        // already covers reading.
        if (!readSet.contains(target) && !writeSet.contains(target)) {
            // hasLocks is passed before it is set, so it is false only on this transaction's first
            // latch request.
            locks.acquire(LatchType.READ, target, hasLocks);
            readSet.add(target);
            hasLocks = true;
        }
        if (traceEnabled) {
            RequestTrace.logLine("DB:isolatedTransaction:read:acquireLatches");
        }
    }

    /**
     * Ends with the key in writeSet: a read latch is upgraded in place, an absent key gets a fresh
     * write latch, and a key that is already write-latched is left as it is.
     */
    private void acquireWrite(BatchKey target) {
        assert state == TransactionState.RUNNING : "invalid transaction state: " + state;
        if (readSet.contains(target)) {
            locks.upgradeToWrite(target);
            readSet.remove(target);
            writeSet.add(target);
        } else if (!writeSet.contains(target)) {
            locks.acquire(LatchType.WRITE, target, hasLocks);
            writeSet.add(target);
        }
        hasLocks = true;
    }

    /**
     * Returns at once when already FINISHED, so a second call, such as the one made by commit,
     * does nothing.
     */
    @Override
    public void close() {
        if (state == TransactionState.FINISHED) {
            return;
        }

        // Release handles are collected first and signalled afterwards, so waiters are woken only
        // after the releases are made; if a release fails, the handles gathered before it are
        // still signalled.
        List handles = new ArrayList();
        try {
            for (BatchKey key : (Set<BatchKey>) readSet) {
                handles.add(locks.release(LatchType.READ, key));
            }
            for (BatchKey key : (Set<BatchKey>) writeSet) {
                handles.add(locks.release(LatchType.WRITE, key));
            }
        } catch (ErrorResponseException exception) {
            // Report the keys of the read and write sets along with the error.
            FatalErrorHandler.handle(new ErrorResponseException(exception.getErrorType(), exception
                    .getMessage()
                    + " read set: " + Arrays.deepToString(readSet.toArray())
                    + " write set: " + Arrays.deepToString(writeSet.toArray())));
        }

        // Release all latches held by this transaction.
        for (Latch handle : (List<Latch>) handles) {
            handle.signalAll();
        }

        if (currentTransaction != null) {
            currentTransaction.set(null);
        }
        state = TransactionState.FINISHED;
    }

    @Override
    protected void flushWrites() {
        // Flushes the buffered writes, checkpointing only if checkpoint was called and passing any
        // source LSN set by setCheckpoint.
        commit(writeBuffer, commitRequested, commitLsn);
    }

    @SneakyThrows
    void commit(BatchUpdate ent, boolean checkpoint, LogSequenceNumber commitLsn) {
        assert state == TransactionState.RUNNING : "invalid transaction state: " + state;
        if (traceEnabled) {
            RequestTrace.logLine("DB:isolatedTransaction:commitStart");
        }
        long lsnToRelease = 0, checkpointToRelease = 0;
        RPC.RPCHeader.ErrorResponse error = null;
        boolean wasCheckpointing = false;
        boolean endTracking = false;
        try {
            // Grab all latches.
            for (BatchKey key : (Set<BatchKey>) ent.getKeys()) {
                // Upgrades keys read earlier and latches new ones, so every written key is
                // write-latched before anything is applied.
                acquireWrite(key);
            }
            if (traceEnabled) {
                RequestTrace.logLine("DB:isolatedTransaction:acquireLatches");
            }

            // The counter set next expects one delivery for the commit, plus a second from
            // CommitCallback when checkpointing; notifyIfDone reports only once all of them have
            // arrived.
            UpdateLogEntry updateLogEntry = new UpdateLogEntry(store.getName(), store
                    .getDeviceId(), ent, checkpoint);
            // only 2 deliveries if checkpoint.
            outstandingUpdater.set(this, checkpoint ? 2 : 1);

            long myLsn;
            // A checkpoint takes exclusive access through beginCheckpoint, while a plain commit
            // takes shared access. The sequence number obtained becomes myLsn and is released in
            // the finally block.
            if (checkpoint) {
                checkpointToRelease = store.beginCheckpoint();
                myLsn = checkpointToRelease;
                wasCheckpointing = true;
            } else {
                lsnToRelease = store.acquireSharedAccess();
                myLsn = lsnToRelease;
            }
            /*
             * Allocate a sequence number and apply locally.
             */
            if (traceEnabled) {
                RequestTrace.logLine("DB:isolatedTransaction:applyUpdateLocally");
            }
            // Apply changes to database.
            store.checkCommit(transactionId, myLsn);
            try {
                if (!ent.getEntries().isEmpty()) {
                    store.applyBatch(ent, myLsn);
                }
                // Reads run at the same myLsn as the batch. A read that yields a record is logged
                // as an extra record, and a read that yields only a sequence number has that
                // number marked as seen in the log storage.
                List readSequenceNumbers = null;
                if (ent.getReads() != null) {
                    for (AbstractValueReader read : (List<AbstractValueReader>) ent.getReads()) {
                        ReadResult readResult = read.read(myLsn);
                        if (readResult.value != null) {
                            updateLogEntry.addExtraRecord(readResult.value);
                        } else {
                            if (readSequenceNumbers == null) {
                                readSequenceNumbers = new ArrayList();
                            }
                            readSequenceNumbers.add(readResult.sequenceNumber);
                        }
                    }
                }
                if (readSequenceNumbers != null) {
                    store.getLog().getStorage().markVersionsSeen(readSequenceNumbers);
                }

                // If nothing was written, finish without writing an update record into the log.
                if (ent.getEntries().isEmpty() && ent.getListeners() == null
                        && updateLogEntry.getExtraRecords() == null && !checkpoint
                        && commitLsn == null) {
                    // Early exit when nothing needs logging: no entries, listeners, extra records,
                    // checkpoint or source LSN. With the counter at 1, setCommitResult(null, null)
                    // drops it to 0, and the callback receives success with a null LSN.
                    store.flushWriteQueue();
                    setCommitResult(null, null);
                    return;
                }

                // Runs only when there is something to commit, and before write tracking begins.
                if (onCommitAction != null) {
                    onCommitAction.run();
                }

                // Need to start the commit process
                store.getReplicaSetTracker().beginWrite();
                endTracking = true;

                com.peldavik.database2.CommitCallback logcallback = store.createCommitCallback(updateLogEntry, new LogCallback(
                        this, updateLogEntry));
                // A checkpoint carries the store's snapshot at its sequence number and a
                // CommitCallback that delivers the second result, the checkpoint result.
                if (checkpoint) {
                    updateLogEntry.setSnapshot(store.getSnapshot(checkpointToRelease));
                    updateLogEntry.setReplicationCallback(new CommitCallback(this));
                }
                if (commitLsn != null) {
                    updateLogEntry.setSourceLsn(commitLsn);
                }
                // Cleared just before submission, so the finally block no longer ends the
                // checkpoint or the write tracking. For a checkpoint, CommitCallback ends the
                // checkpoint when the replication outcome arrives.
                wasCheckpointing = false;
                endTracking = false;
                store.submitCommit(logcallback);
            } catch (ErrorResponseException e) {
                error = e.getErrorResponse();
            }
        } finally {
            // Releases whichever access was taken above, also after submission; at most one of the
            // two sequence numbers is nonzero.
            if (lsnToRelease != 0) {
                store.releaseSharedAccess(lsnToRelease);
            } else if (checkpointToRelease != 0) {
                store.releaseExclusiveAccess(checkpointToRelease);
            }
            if (endTracking) {
                store.getReplicaSetTracker().endWrite();
            }
            if (wasCheckpointing) {
                store.endCheckpoint();
            }
            close();
        }

        // An error from the atomic section resets the database to ACTIVE and is rethrown to the
        // caller after the latches are released.
        if (error != null) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Transaction aborted on database %s in atomic section, resetting database: %s",
                    store.getName(), TextFormat.printToString(error));
            store.resetOnError(DatabaseState.ACTIVE, error);
            throw new ErrorResponseException(error);
        }
        if (traceEnabled) {
            RequestTrace.logLine("DB:isolatedTransaction:commitEnd");
        }
    }

    /**
     * Delivers the commit outcome as one of the awaited deliveries; the assertion rejects a second
     * call after an error was recorded.
     */
    void setCommitResult(LogSequenceNumber commitLsn,
            RPC.RPCHeader.ErrorResponse error) {
        assert this.commitError == null : commitError + " " + error;
        commitLsnResult = commitLsn;
        commitError = error;

        notifyIfDone();
    }

    /**
     * Called by CommitCallback with an LSN or an error, and the assertion requires at least one of
     * the two.
     */
    final void setCheckpointResult(LogSequenceNumber checkpointLsn, RPC.RPCHeader.ErrorResponse error) {
        assert checkpointLsn != null || error != null;
        assert this.checkpointError == null : checkpointError + " " + error;
        this.checkpointLsn = checkpointLsn;
        this.checkpointError = error;

        notifyIfDone();
    }

    private void notifyIfDone() {
        int updated = outstandingUpdater.decrementAndGet(this);
        assert updated >= 0 : updated + " commitLsn=" + commitLsnResult + ",commitError="
                + commitError + ",checkpointLsn=" + checkpointLsn + ",checkpointError="
                + checkpointError + ",cb=" + callback;
        if (updated != 0) {
            return;
        }
        if (callback == null) {
            return;
        }
        // A checkpoint outcome takes precedence over the commit outcome. For a checkpoint, the
        // commit result takes the counter from 2 to 1 and returns; the checkpoint LSN then takes
        // it to 0 and is passed to onSuccess. Any error fails the callback, and a checkpoint error
        // is chosen over a commit error.
        if (commitError == null && checkpointError == null) {
            callback.onSuccess(checkpointLsn == null ? commitLsnResult : checkpointLsn);
        } else {
            callback.onFailure(toCommitError(checkpointError == null ? commitError : checkpointError));
        }
    }

    public void setOnCommitAction(Runnable onCommitAction) {
        this.onCommitAction = onCommitAction;
    }

    TransactionState getState() {
        return state;
    }

}
