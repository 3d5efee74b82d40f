package com.peldavik.registry.database;

import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Is told, once a registry database transaction has committed, the log sequence number of the
 * commit.
 */
public interface CommitListener {

    /**
     * Called after the commit, with the sequence number that commit wrote.
     */
    void onCommit(LogSequenceNumber lsn);
}
