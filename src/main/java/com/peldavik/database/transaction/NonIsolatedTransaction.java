/*
 * Reads the database directly without isolation: the transaction id comes from
 * Database.prepareRead with the level's flags, each lookup goes to the store with the caller's
 * checkpoint, and commit writes the whole buffer in one updateAtomic call. Checkpoints cannot be
 * issued, and the state moves to FINISHED on close or after a commit attempt.
 */
package com.peldavik.database.transaction;

import com.peldavik.proto.RPC;
import com.google.protobuf.Message;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database2.Database;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.ErrorType;

class NonIsolatedTransaction extends ErrorClassifier {
    NonIsolatedTransaction(Database database, IsolationLevel level) {
        super(database, level,
              database.prepareRead(level.readOnly, level.restrictToPrimary, level.lowPriority));
    }

    @Override
    public void checkpoint() throws ErrorResponseException {
        throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                                         "Cannot issue a checkpoint on non-isolated transaction");
    }

    @Override
    public void setCheckpoint(LogSequenceNumber checkpoint) {
        // No-op
    }

    @Override
    protected boolean lookupExists(LogSequenceNumber checkpoint, BatchKey key) {
        assert state == TransactionState.RUNNING : "invalid transaction state: " + state;
        return store.queryWithMessageInternal(key.getIndex(), checkpoint, key.getKeyBytes());
    }

    @Override
    protected byte[] lookupValue(LogSequenceNumber checkpoint, BatchKey key) {
        assert state == TransactionState.RUNNING : "invalid transaction state: " + state;
        return store.queryBytes(key.getIndex(), checkpoint, key.getKeyBytes());
    }

    @Override
    protected Message lookupMessage(LogSequenceNumber checkpoint, BatchKey key, Message prototype, boolean strict) {
        // Strict reads are not supported here; with assertions off the flag is ignored.
        assert ! strict : "non-isolated transaction";
        assert state == TransactionState.RUNNING : "invalid transaction state: " + state;
        return store.invokeWithMessage(key.getIndex(), checkpoint, key.getKeyBytes(), prototype);
    }

    @Override
    public void close() {
        state = TransactionState.FINISHED;
    }

    @Override
    protected void flushWrites() {
        assert state == TransactionState.RUNNING : "invalid transaction state: " + state;
        try {
            store.updateAtomic(writeBuffer, transactionId);
        } finally {
            // Set even if updateAtomic throws, so the transaction ends either way; with assertions
            // on, later lookups and a second commit fail.
            state = TransactionState.FINISHED;
        }
    }
}
