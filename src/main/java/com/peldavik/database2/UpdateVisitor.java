package com.peldavik.database2;

import com.peldavik.replication.log.LogSequenceNumber;

import java.util.Collection;

/**
 * Visits the logged updates of a database in log order: per updated record its LSN, the index
 * (state), key and value, and the further records logged with the update. Returning true stops
 * the visit.
 */
public interface UpdateVisitor {

    /**
     * Return true to stop the visit, or false to go on to the next update.
     */
    boolean visit(LogSequenceNumber lsn, int state, byte[] key, byte[] value, Collection values);
}
