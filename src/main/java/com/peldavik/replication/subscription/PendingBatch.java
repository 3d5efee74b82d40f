/*
 * Holds a log batch that is waiting for its turn to be sent: its first and last entries, plus the
 * buffers from copyBuffers, which free returns to BufferPool. Instances are ordered by the first
 * entry's LSN, so a TreeSet keeps the earliest batch at its head.
 */
package com.peldavik.replication.subscription;

import com.peldavik.b.f.replica.LogBatch;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.foundation.buffer.BufferPool;

import java.util.List;

/**
 * Helper data-structure to bundle necessary state of an un-sent batch.
 */
class PendingBatch implements Comparable<PendingBatch> {
    final LogEntry start;
    final LogEntry end;
    final List buffer;

    PendingBatch(LogBatch batch) {
        this.start = batch.getFirstRecord();
        this.end = batch.getLastRecord();
        this.buffer = batch.copyBuffers();
    }

    public void free() {
        BufferPool.free(buffer);
    }

    public int compareStart(PendingBatch o) {
        return this.start.getLsn().compareWith(o.start.getLsn());
    }

    /**
     * A TreeSet treats two batches with equal start LSNs as one element and keeps only the one
     * added first.
     */
    @Override
    public int compareTo(PendingBatch o) {
        return compareStart(o);
    }
}
