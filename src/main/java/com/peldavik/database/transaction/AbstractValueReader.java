package com.peldavik.database.transaction;

import com.google.protobuf.Message;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.foundation.concurrent.ReferenceTracker;

/**
 * Reads a database value as part of a transaction.
 *
 */
public abstract class AbstractValueReader {
    /**
     * Supplies the lock table, the version stamping and the message serialization used by this
     * reader.
     */
    private final ReplicaManager database;
    /**
     * The key that identifies what parts of the store shall be read. 
     */
    protected final BatchKey key;
    
    protected AbstractValueReader(ReplicaManager database, BatchKey key) {
        this.database = database;
        this.key = key;
    }

    BatchKey getKey() {
        return key;
    }

    /**
     * executes this read as part of a transaction that has the specified LSN. 
     * @param lsn the LSN at which this read shall be performed.
     * @return the read result. 
     */
    public ReadResult read(long lsn) {
        // The key is registered with the sequence lock for the whole read and released in finally,
        // even when createValue throws.
        ReferenceTracker latchManager = this.database.getStore();
        try {
            // The sequence number handed out here is the version of the read: it is stored on the
            // record when there is one, and returned as the result otherwise.
            long version = latchManager.register(key);
            IndexRecord2 i = createValue();
            if (i != null) {
                i.setVersion(version);
                // Stamps the record with the transaction's LSN, so the value read belongs to that
                // commit point.
                database.setVersion(i, lsn);
                return new ReadResult(this, i);
            } else {
                return new ReadResult(this, version);
            }
        } finally {
            latchManager.release(key);
        }
    }

    /**
     * Returns the record to report, or null when only a sequence number should be reported.
     */
    protected abstract IndexRecord2 createValue();

    protected Message serializeMessage(Message v) {
        return database.invoke(key.getIndex(), null, key.getKeyBytes(), v);
    }
}
