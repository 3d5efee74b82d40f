package com.peldavik.replication.state;

import com.peldavik.replication.log.LogSequenceNumber;

/**
 * The LSNs of the first and the last checkpoint synced by one checkpoint fetch.
 */
class CheckpointRange {
    private final LogSequenceNumber first;
    private final LogSequenceNumber last;

    CheckpointRange(LogSequenceNumber first, LogSequenceNumber last) {
        this.first = first;
        this.last = last;
    }

    /** The newest checkpoint synced. */
    LogSequenceNumber getCheckpoint() {
        // Only the last LSN is exposed; first is used only by toString.
        return last;
    }

    @Override
    public String toString() {
        // For example "[<lsn of first>, <lsn of last>]".
        return "[" + first + ", " + last + "]";
    }
}
