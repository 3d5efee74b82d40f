/*
 * Base for database transactions: the static create picks the isolated or non-isolated subclass
 * from the isolation level, and the shared code buffers writes in a BatchUpdate and answers point
 * reads from that buffer before handing misses to the subclass lookups. Read-only levels get no
 * buffer, so the write methods assert that one exists and getWriteCount reports 0. Writes and
 * change sources only go to the buffer until commit checks free disk space and hands it to the
 * subclass's flushWrites. Static helpers sort RPC error responses into retryable, unreachable,
 * fatal, terminal and not-found cases.
 */
package com.peldavik.database.transaction;

import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database2.Database;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public abstract class ErrorClassifier implements IndexWriter2, AutoCloseable {
    /**
     * Error types a caller may retry; isRetryable, toCommitError and both isFatal methods read
     * this set, so adding a type here also stops it counting as fatal.
     */
    public static final Set retryableErrorTypes =
            Collections.unmodifiableSet(EnumSet.of(
                    RPC.ErrorType.RETRY, RPC.ErrorType.REDIRECT, RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                    RPC.ErrorType.REPLICA_SET_OUTDATED, RPC.ErrorType.DEVICE_NOT_AVAILABLE,
                    RPC.ErrorType.UNKNOWN_RPC_TARGET));

    /**
     * ISOLATED levels must be primary-only and may carry a callback, while NON_ISOLATED levels
     * take none; these checks only run with assertions enabled. A null level, or a null
     * readIsolation in the switch, fails with a NullPointerException.
     */
    public static ErrorClassifier create(Database store, IsolationLevel level, Callback callback) {
        switch (level.readIsolation) {
            case ISOLATED:
                assert level.restrictToPrimary : "Read-any not supported";
                return new IsolatedTransaction(store, level, callback);
            case NON_ISOLATED:
                assert callback == null : "unexpected callback: " + callback;
                return new NonIsolatedTransaction(store, level);
            default:
                throw new IllegalArgumentException("Unsupported isolation: " + level);
        }
    }

    /**
     * The trace flag is sampled once here, so every later trace line of this transaction follows
     * the tracing state at construction rather than at each call.
     */
    protected ErrorClassifier(Database store, IsolationLevel level, int transactionId) {
        this.store = store;
        this.transactionId = transactionId;
        this.mode = level;
        this.primaryOnly = level.restrictToPrimary;
        if (level.readOnly) {
            this.writeBuffer = null;
        } else {
            this.writeBuffer = new BatchUpdate();
        }
        this.traceEnabled = ExecutionContext.isTracing();
        this.state = TransactionState.RUNNING;
    }

    final protected Database store;
    final protected int transactionId;
    final protected BatchUpdate writeBuffer;
    final protected boolean traceEnabled;
    private final boolean primaryOnly;
    private final IsolationLevel mode;
    protected TransactionState state;

    public boolean isPrimaryOnly() {
        return primaryOnly;
    }

    public IsolationLevel getMode() {
        return mode;
    }

    /**
     * With no checkpoint, the transaction's own buffered write for the key wins; EMPTY_BYTES,
     * compared by reference, marks a buffer miss, and only then does lookupValue go to storage. A
     * buffered null is returned as null, which exists treats as an absent key. Reads pinned to a
     * checkpoint skip the buffer and see only the store.
     */
    public byte[] read(int indexId, LogSequenceNumber checkpoint, byte[] keyBytes) {
        if (traceEnabled)
            RequestTrace.logLine("DB:transaction:read:start");
        store.setReadOnly(primaryOnly);

        BatchKey key = new BatchKey(indexId, keyBytes);
        try {
            byte[] value;
            if (checkpoint == null && writeBuffer != null) {
                value = writeBuffer.getValueBytes(key);
                if (value != BatchUpdate.EMPTY_BYTES)
                    return value;
            }

            return lookupValue(checkpoint, key);
        } finally {
            // Logged in finally, so this line appears on buffer hits and on exceptions as well as
            // after a lookup.
            if (traceEnabled)
                RequestTrace.logLine("DB:transaction:read:performLookup");
        }
    }

    protected abstract byte[] lookupValue(LogSequenceNumber checkpoint, BatchKey key);

    public Message readMessage(int indexId, LogSequenceNumber checkpoint, byte[] keyBytes, Message prototype)
            throws RetryableException {
        return readMessageImpl(indexId, checkpoint, keyBytes, prototype, false);
    }

    public Message readMessageStrict(int indexId, LogSequenceNumber checkpoint, byte[] keyBytes, Message prototype)
            throws RetryableException {
        return readMessageImpl(indexId, checkpoint, keyBytes, prototype, true);
    }

    /**
     * Same flow as read but for parsed messages: DEFAULT_INSTANCE, compared by reference, marks a
     * buffer miss, and strict only reaches lookupMessage.
     */
    private Message readMessageImpl(int indexId, LogSequenceNumber checkpoint, byte[] keyBytes,
                                    Message prototype, boolean strict) {
        if (traceEnabled)
            RequestTrace.logLine("DB:transaction:read:start");
        store.setReadOnly(primaryOnly);

        BatchKey key = new BatchKey(indexId, keyBytes);
        try {
            Message msg;
            if (checkpoint == null && writeBuffer != null) {
                msg = writeBuffer.getValue(key, prototype);
                if (msg != BatchUpdate.DEFAULT_INSTANCE)
                    return msg;
            }

            return lookupMessage(checkpoint, key, prototype, strict);
        } finally {
            if (traceEnabled)
                RequestTrace.logLine("DB:transaction:read:performLookup");
        }
    }

    public boolean exists(int indexId, LogSequenceNumber checkpoint, byte[] keyBytes) {
        if (traceEnabled)
            RequestTrace.logLine("DB:transaction:exists:start");
        store.setReadOnly(primaryOnly);

        BatchKey key = new BatchKey(indexId, keyBytes);
        try {
            byte[] buffered;
            // A buffered value answers true and a buffered null answers false without touching the
            // store; only a miss goes to lookupExists.
            if (checkpoint == null && writeBuffer != null) {
                buffered = writeBuffer.getValueBytes(key);
                if (buffered != BatchUpdate.EMPTY_BYTES) {
                    boolean exists = buffered != null;
                    return exists;
                }
            }
            return lookupExists(checkpoint, key);
        } finally {
            if (traceEnabled)
                RequestTrace.logLine("DB:transaction:exists:performLookup");
        }
    }

    protected abstract boolean lookupExists(LogSequenceNumber checkpoint, BatchKey key);

    protected abstract Message lookupMessage(LogSequenceNumber checkpoint, BatchKey key,
                                             Message prototype, boolean strict);

    /**
     * Unlike the point reads this takes no checkpoint argument; the store is always queried with a
     * null checkpoint.
     */
    public DirectoryTreeIterator readPrefix(int indexId, byte[] firstKey, byte[] lastKey, boolean lastKeyInclusive,
                                            Message prototype) {
        if (traceEnabled)
            RequestTrace.logLine("DB:transaction:readPrefix:start");
        store.setReadOnly(primaryOnly);

        // Buffered writes of this transaction are not included in prefix reads.
        return store.queryWithMessageRange(indexId, null, firstKey, lastKey, lastKeyInclusive, prototype);
    }

    public void writeRecord(IndexRecord2 record) {
        assert writeBuffer != null : "read-only transaction";
        writeBuffer.addEntry(record);
    }

    @Override
    public void write(int indexId, byte[] key, byte[] value) {
        assert writeBuffer != null : "read-only transaction";
        writeBuffer.write(indexId, key, value);
    }

    @Override
    public void writeMessage(int indexId, byte[] key, byte[] value, Message message) {
        assert writeBuffer != null : "read-only transaction";
        writeBuffer.writeEntries(indexId, key, value, message, Collections.emptyList());
    }

    public void addBatch(AbstractValueReader batch) {
        assert writeBuffer != null : "read-only transaction";
        writeBuffer.addRead(batch);
    }

    /**
     * Registered sources produce no records until flush runs them.
     */
    public void addChanges(RecordSource entity) {
        assert writeBuffer != null : "read-only transaction";
        writeBuffer.addListener(entity);
    }

    /**
     * Runs the change sources added so far now, read as of the database's current position, and
     * buffers their records as plain writes, so what they assign is in effect for the rest of the
     * transaction.
     */
    public void flush() throws ErrorResponseException {
        assert writeBuffer != null : "read-only transaction";
        java.util.List sources = writeBuffer.getListeners();
        if (sources == null) {
            return;
        }
        // One LSN is taken for all sources, so each reads the same database position even if it
        // moves during the loop.
        LogSequenceNumber lsn = store.getCurrentLsn();
        for (Object source : sources) {
            for (IndexRecord2 record : ((RecordSource) source).getRecords(lsn)) {
                writeBuffer.addEntry(record);
            }
        }
        // Emptied only after every source has produced its records; if a source throws, the list
        // is left as it was.
        sources.clear();
    }

    @Override
    public void writeEntries(int indexId, byte[] key, byte[] value, Message message, Collection nested) {
        writeBuffer.writeEntries(indexId, key, value, message, nested);
    }

    public abstract void checkpoint() throws ErrorResponseException;

    public abstract void setCheckpoint(LogSequenceNumber checkpoint);

    public BatchUpdate getWriteBuffer() {
        return writeBuffer;
    }

    @Override
    public void close() {
        // With assertions on, reaching this base version fails; NonIsolatedTransaction overrides
        // it to mark itself finished.
        assert false;
    }

    public void commit() throws RetryableException {
        assert writeBuffer != null : "transaction mode does not support commits";
        assert primaryOnly : "trying to commit transaction w/o primary restriction";

        // The disk space check runs before any trace line or write, so flushWrites is only reached
        // after it returns.
        store.checkFreeDiskSpace("Transaction commit failed.");

        if (traceEnabled)
            RequestTrace.logLine("DB:transaction:commitStart");

        flushWrites();

        // Logged only if flushWrites returns without throwing.
        if (traceEnabled)
            RequestTrace.logLine("DB:transaction:commitEnd");
    }

    protected abstract void flushWrites();

    public int getWriteCount() {
        return writeBuffer == null ? 0 : writeBuffer.size();
    }

    @Override
    public String toString() {
        return writeBuffer == null ? "" : writeBuffer.toString();
    }

    public static boolean isRetryable(RPC.RPCHeader.ErrorResponse errorResponse) {
        return retryableErrorTypes.contains(errorResponse.getErrorType());
    }

    /**
     * A REDIRECT comes back unchanged, while an ERRNO/ENOENT response, not being in
     * retryableErrorTypes, is replaced by ErrorResponses.retry with a message that embeds the
     * original.
     */
    public static RPC.RPCHeader.ErrorResponse toCommitError(RPC.RPCHeader.ErrorResponse errorResponse) {
        return isRetryable(errorResponse) ? errorResponse :
               ErrorResponses.retry("Transaction commit failed due to " + errorResponse);
    }

    /** The RPC target could not be reached. */
    public static boolean isUnreachable(RPC.RPCHeader.ErrorResponse errorResponse) {
        // UNKNOWN_RPC_TARGET is both unreachable and retryable; NETWORK_ERROR, TIMEOUT and
        // RPC_TARGET_DOES_NOT_EXIST are unreachable but outside retryableErrorTypes, so isFatal
        // also reports them true.
        switch (errorResponse.getErrorType()) {
            case UNKNOWN_RPC_TARGET:
            case RPC_TARGET_DOES_NOT_EXIST:
            case NETWORK_ERROR:
            case TIMEOUT:
                return true;
            default:
                return false;
        }
    }

    /** An error a retry cannot help: the callers fail for it. */
    public static boolean isFatal(RPC.RPCHeader.ErrorResponse errorResponse) {
        return !isRetryable(errorResponse);
    }

    public static boolean isFatal(ErrorResponseException e) {
        return isFatal(e.getErrorResponse());
    }

    /**
     * The transaction's replica is no longer the primary (REDIRECT): work of this primary ends
     * here; the new primary takes it up.
     */
    public static boolean isTerminalError(ErrorResponseException e) {
        // REDIRECT is in retryableErrorTypes too, so such an error is both terminal here and
        // retryable for isRetryable.
        return e.getErrorType() == RPC.ErrorType.REDIRECT;
    }

    /** The entity does not exist, as a POSIX error (ENOENT) says. */
    public static boolean isNotFoundError(RPC.RPCHeader.ErrorResponse errorResponse) {
        return errorResponse.getErrorType() == RPC.ErrorType.ERRNO
                && errorResponse.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_ENOENT;
    }

    public static boolean isRetryableThrowable(Throwable throwable) {
        // Any throwable other than an ErrorResponseException, including null, counts as not
        // retryable.
        return throwable instanceof ErrorResponseException &&
               isRetryableException((ErrorResponseException) throwable);
    }

    public static boolean isRetryableException(ErrorResponseException e) {
        return isRetryable(e.getErrorResponse());
    }

    /** Runs the command through the isolated transaction. */
    public void runIsolated(Runnable command) {
        asIsolated().runIsolated(command);
    }

    /**
     * The cast throws ClassCastException for a non-isolated transaction, so runIsolated works only
     * on transactions created with an ISOLATED level.
     */
    IsolatedTransaction asIsolated() {
        return (IsolatedTransaction) this;
    }
}
