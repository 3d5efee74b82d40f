package com.peldavik.registry.database;

import com.google.protobuf.Message;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * A batch of reads and writes on the registry database's tables (indexes), committed in one go
 * or in several when it grows past the batch limits. Listeners added to it learn
 * the log sequence number of the commit.
 */
public interface DatabaseTransaction extends AutoCloseable {

    void addCommitListener(CommitListener listener);

    /**
     * May commit in several parts when the batch grows past its limits.
     */
    LogSequenceNumber commit();

    void notifyListeners(LogSequenceNumber updateLsn);

    LogSequenceNumber commitAndNotify();

    Message read(int index, byte[] key, Message prototype);

    Message readCurrent(int index, byte[] key, Message prototype);

    void put(int index, byte[] key, byte[] buffer, Message message);

    void delete(int index, byte[] key);

    /**
     * Declared without a checked exception, so try-with-resources blocks need not catch Exception.
     */
    @Override
    void close();
}
