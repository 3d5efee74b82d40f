/*
 * Provides one record keyed by a file's snapshot version key with a null value. Each call to
 * getRecords also removes that file's snapshot from the index. The sequence number argument is not
 * used.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database.transaction.RecordSource;
import com.peldavik.metadata.volume.VolumeSnapshotIndex;

import java.util.Collection;
import java.util.Collections;

public class SingleEntryProvider implements RecordSource {
    
    private final VolumeSnapshotIndex metadataStore;
    private final long fileId;

    public SingleEntryProvider(VolumeSnapshotIndex metadataStore, long fileId) {
        this.metadataStore = metadataStore;
        this.fileId = fileId;
    }

    @Override
    public Collection getRecords(LogSequenceNumber logSequenceNumber) {
        // This side effect runs on every call, not only the first one.
        metadataStore.removeSnapshot(fileId);
        return Collections.singletonList(
                new IndexRecord2(0, VolumeSnapshotIndex.versionToKey(fileId), null));
    }
    
}
