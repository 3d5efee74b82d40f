/*
 * Splits a stream of puts and deletes into consecutive store sessions, each opened with the
 * primary read-write isolation and paired with a fresh future that receives its commit result.
 * Before each write, the entry's key and value bytes are added to a running total, and after each
 * write the session's write count is checked. Passing either limit commits the current session,
 * waits for its outcome, hands its write buffer to the update listener and opens a new session.
 * The final commit does the same, and commitAndNotify then passes the returned sequence number to
 * the registered commit listeners.
 */
package com.peldavik.registry.database;

import com.google.protobuf.Message;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database.transaction.IsolationLevel;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Outcome;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Batches updates into a series of database transactions. When
 * <code>countLimit</code> change requests have been enqueued, an attempt will
 * be made to commit the whole batch.
 */
class CommitGroup implements DatabaseTransaction {

    private final Database database;
    private final UpdateListener listener;

    /**
     * Current store session; a new one replaces it after each intermediate flush.
     */
    private ErrorClassifier session;
    /**
     * Completed with the outcome of the current session's commit; created together with each
     * session and awaited right after session.commit().
     */
    private RpcFuture pending;
    /**
     * Starts as the shared empty list and is replaced by an ArrayList on the first
     * addCommitListener call.
     */
    private List listeners;

    /**
     * Key plus value bytes written into the current session, compared against sizeLimit before
     * each write.
     */
    private long bytesWritten;
    /**
     * Set only by commit(); reads and size checks assert it is still false.
     */
    private boolean committed;

    CommitGroup(Database database, UpdateListener listener) {
        this.database = database;
        this.listener = listener;
        this.pending = RpcFuture.create();
        assert Table2.isolation == IsolationLevel.ISOLATED_RW_PRIMARY;
        this.session = database.getStore().connect(Table2.isolation, pending);
        this.listeners = Collections.emptyList();
    }

    @Override
    public void addCommitListener(CommitListener containingOp) {
        if (listeners.isEmpty()) {
            listeners = new ArrayList();
        }
        listeners.add(containingOp);
    }

    @SneakyThrows
    @Override
    public LogSequenceNumber commit() {
        try {
            session.commit();
            Outcome result = pending.await();
            if (result.error != null) {
                throw new ErrorResponseException(
                        (RPC.RPCHeader.ErrorResponse) result.error);
            }
            listener.onUpdate(session.getWriteBuffer());
            committed = true;
            return (LogSequenceNumber) result.value;
        } catch (RetryableException ex) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY, ex);
        }
    }

    /**
     * Runs only with the final commit's sequence number; intermediate flushes in checkEntrySize
     * and flushIfFull never reach these listeners.
     */
    @Override
    public void notifyListeners(LogSequenceNumber updateLsn) {
        for (CommitListener op : (List<CommitListener>) listeners) {
            op.onCommit(updateLsn);
        }
    }

    @Override
    public LogSequenceNumber commitAndNotify() {
        LogSequenceNumber result = commit();
        notifyListeners(result);
        return result;
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    @Override
    public Message read(int index, byte[] key, Message prototype) {
        assert !committed;
        try {
            return session.readMessage(index, (LogSequenceNumber) null, key, prototype);
        } catch (RetryableException ex) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY, ex);
        }
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    @Override
    public Message readCurrent(int index, byte[] key,
                                         Message prototype) {
        assert !committed;
        try {
            return session.readMessageStrict(index, null, key, prototype);
        } catch (RetryableException ex) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY, ex);
        }
    }

    @Override
    public void put(int index, byte[] key, byte[] buffer,
            Message message) {
        assert buffer != null;
        assert message != null;
        // Checked before the write, so if the size limit forces a flush, this entry goes into the
        // new session.
        checkEntrySize(key, buffer);
        session.writeMessage(index, key, buffer, message);
        flushIfFull();
    }

    @Override
    public void delete(int index, byte[] key) {
        // A delete counts only its key bytes toward the size limit.
        checkEntrySize(key, null);
        // A null buffer is what the session records for a deletion.
        session.write(index, key, null);
        flushIfFull();
    }

    @Override
    public void close() {
        session.close();
    }

    /**
     * Adds the entry size to the running total. If the total passes sizeLimit and the session has
     * no writes, the entry alone is too large and is rejected; otherwise the current session is
     * committed and a new one is started. Example: with the default limit of 8183808 and 8,000,000
     * bytes already written, a 200,000-byte entry gives 8,200,000, which flushes and leaves
     * bytesWritten at 200,000.
     */
    @SneakyThrows
    private void checkEntrySize(byte[] key, byte[] buffer) {
        assert !committed;
        long entrySize = key.length +(buffer == null ? 0 : buffer.length);
        bytesWritten += entrySize;
        if (bytesWritten > sizeLimit.get()) {
            if (session.getWriteCount() == 0) {
                throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                        "Database update exceeds single entry update size limit of "
                        + sizeLimit.get() + " bytes.");
            }
            try {
                session.commit();
                Outcome result = pending.await();
                if (result.error != null) {
                    throw new ErrorResponseException(
                            (RPC.RPCHeader.ErrorResponse) result.error);
                    }
                listener.onUpdate(session.getWriteBuffer());
            } catch (RetryableException ex) {
                throw new ErrorResponseException(RPC.ErrorType.RETRY, ex);
            }
            pending = RpcFuture.create();
            assert Table2.isolation == IsolationLevel.ISOLATED_RW_PRIMARY;
            session = database.getStore().connect(Table2.isolation, pending);
            // The pending entry is counted against the new session, since that is where it will be
            // written.
            bytesWritten = entrySize;
        }
    }

    @SneakyThrows
    private void flushIfFull() {
        // Example: with the default countLimit of 10000, the 10000th write reaches the limit, and
        // the session is committed right after that write.
        if (session.getWriteCount() >= countLimit.get()) {
            try {
                session.commit();
                Outcome result = pending.await();
                if (result.error != null) {
                    throw new ErrorResponseException(
                            (RPC.RPCHeader.ErrorResponse) result.error);
                }
                listener.onUpdate(session.getWriteBuffer());
            } catch (RetryableException ex) {
                throw new ErrorResponseException(RPC.ErrorType.RETRY, ex);
            }
            pending = RpcFuture.create();
            assert Table2.isolation == IsolationLevel.ISOLATED_RW_PRIMARY;
            session = database.getStore().connect(Table2.isolation, pending);
            // Reset to zero because nothing has been written to the new session yet.
            bytesWritten = 0L;
        }
    }

    /**
     * Maximum number of writes per session before flushIfFull commits it.
     */
    static final IntegerConstant countLimit =
            new IntegerConstant(
                    "registry.database.commitGroup.countLimit", 10000);

    /**
     * Maximum key plus value bytes per session before checkEntrySize commits it; this is also the
     * largest single entry accepted.
     */
    static final LongConstant sizeLimit =
            new LongConstant(
                    "registry.database.commitGroup.sizeLimit",
                    8183808L);
}
