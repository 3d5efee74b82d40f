package com.peldavik.metadata.accounting;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database2.UpdateVisitor;

import java.util.Collection;

/**
 * Passes non-empty value collections to a handler as long as the visited
 * sequence number does not exceed a reference sequence number.
 */
class CollectionFilter implements UpdateVisitor {
    final LogSequenceNumber referenceKey;
    final CollectionHandler handler;
    final VolumeDatabase volumeDatabase;
    
    CollectionFilter(VolumeDatabase database, LogSequenceNumber referenceKey, CollectionHandler handler) {
        this.volumeDatabase = database;
        this.referenceKey = referenceKey;
        this.handler = handler;
    }
    
    /**
     * Returning true stops the visit once the current key is past the reference key; empty value
     * collections are skipped but the visit continues.
     */
    @Override
    public boolean visit(LogSequenceNumber currentKey, int state, byte[] key, byte[] value, Collection values) {
        if (currentKey.compareWith(referenceKey) > 0) {
            return true;
        }
        if (!values.isEmpty()) {
            handler.handle(state, key, values);
        }
        return false;
    }
    
}
