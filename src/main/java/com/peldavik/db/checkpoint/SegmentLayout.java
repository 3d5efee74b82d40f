package com.peldavik.db.checkpoint;

import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseSnapshot;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * A checkpoint taken in memory when its log entry is sequenced: the database, its snapshot at the
 * entry and the entry's LSN (and the source LSN it replicates). It is written out by a checkpoint
 * task once the log entry is on disk.
 */
public class SegmentLayout {

    private final Database database;
    private final DatabaseSnapshot replicaState;
    private final LogSequenceNumber lsn;
    private final LogSequenceNumber sourceLsn;

    public SegmentLayout(Database database, DatabaseSnapshot replicaState, LogSequenceNumber lsn,
            LogSequenceNumber sourceLsn) {
        this.database = database;
        this.replicaState = replicaState;
        this.lsn = lsn;
        this.sourceLsn = sourceLsn;
    }

    public Database getDatabase() {
        return database;
    }

    public DatabaseSnapshot getReplicaState() {
        return replicaState;
    }

    public LogSequenceNumber getLsn() {
        return lsn;
    }

    public LogSequenceNumber getSourceLsn() {
        return sourceLsn;
    }

    @Override
    public String toString() {
        return database.getName() + "@" + lsn;
    }
}
