package com.peldavik.database.transaction;

import com.peldavik.database2.IndexRecord2;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.Collection;

/**
 * A source of index records that are only known when the update is logged: asked at the update's
 * log sequence number, it returns the records the update writes.
 */
public interface RecordSource {

    /**
     * Called with the LSN the update was logged at. The records may depend on it, so they cannot
     * be built earlier.
     */
    Collection<IndexRecord2> getRecords(LogSequenceNumber lsn);
}
