/*
 * Produces the record set for one index key at a given log position: it reads the key's tree node
 * version from the IndexStore and wraps the key, the node id and a version check into a single
 * IndexRecord2.
 */
package com.peldavik.metadata.accounting;

import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.peldavik.database.transaction.RecordSource;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.ArrayList;
import java.util.Collection;

public class IndexRecordSource implements RecordSource {

    private final IndexStore store;
    private final byte[] keyBytes;
    private final long nodeId;

    public IndexRecordSource(IndexStore store, byte[] keyBytes, long nodeId) {

        // The key must pass IndexStore.isValidKey, which is checked only when assertions are
        // enabled.
        assert IndexStore.isValidKey(keyBytes);

        this.keyBytes = keyBytes;
        this.store = store;
        this.nodeId = nodeId;
    }

    @Override
    public Collection getRecords(LogSequenceNumber fsn) {

        // The version is read at the caller's fsn and goes into the record as its only annotation,
        // through Checks.withVersion(...).toAnnotation().
        long treeNodeVersion = store.getTreeNodeVersion(fsn, keyBytes, nodeId);

        Collection record = new ArrayList(1);
        // A non-zero node id is stored as its 8-byte big-endian form, so node id 1 gives seven
        // zero bytes followed by 0x01.
        record.add(
                new IndexRecord2(
                        0,
                        keyBytes,
                        // a node id of 0 is written without value
                        nodeId == 0 ? null : Longs.toByteArray(nodeId),
                        null,
                        Lists.newArrayList(Checks.withVersion(Checks.forKey(keyBytes),
                                treeNodeVersion).toAnnotation())));

        return record;
    }
}
