/*
 * Rebuilds secondary indexes from primary records: for each visited record, every given index is
 * fed the record in its own batch, which is then committed and its listeners notified.
 */
package com.peldavik.registry.database;

import com.google.protobuf.Message;

import java.util.Iterator;
import java.util.List;

/**
 * Adds each visited record to the given secondary indexes.
 */
class IndexCleaner implements RecordVisitor<Message> {

    final List secondaryIndexes;
    final IndexedTable table;

    IndexCleaner(IndexedTable table, List indices) {
        this.table = table;
        this.secondaryIndexes = indices;
    }

    @Override
    public boolean visit(String key, Message message) {
        try (DatabaseTransaction txn = table.newBatch()) {
            for (Iterator i = secondaryIndexes.iterator(); i.hasNext();) {
                QuotaIndex secondary = (QuotaIndex) i.next();
                secondary.updateIndex(txn, key, null, message);
            }
            txn.commitAndNotify();
        }
        // Returning false tells the scan in forEachInRange to go on to the next record, so every
        // record is visited.
        return false;
    }
}
