package com.peldavik.metadata.accounting;

import com.peldavik.database2.IndexRecord2;
import com.peldavik.database.transaction.RecordSource;
import com.peldavik.metadata.volume.VolumeSnapshotIndex;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.Collection;
import java.util.Collections;

/**
 * Records a snapshot of a volume under its version when the transaction commits: the in-memory
 * snapshot index is updated, and one record for index 0 holds the snapshot at its version key.
 */
public class SnapshotRecordOperation implements RecordSource {

    private final VolumeSnapshotIndex snapshotStore;
    private final long version;
    private final MRCMANAGEMENT.VolumeSnapshot snapshot;

    public SnapshotRecordOperation(VolumeSnapshotIndex snapshotStore, long version, MRCMANAGEMENT.VolumeSnapshot snapshot) {
        this.snapshotStore = snapshotStore;
        this.version = version;
        this.snapshot = snapshot;
    }

    @Override
    public Collection getRecords(LogSequenceNumber logSequenceNumber) {
        // The in-memory snapshot index is updated on every call, not only once, and before the
        // caller has the record to write.
        snapshotStore.putSnapshot(version, snapshot);
        // One record in index 0, keyed by VolumeSnapshotIndex.versionToKey(version), with the
        // serialized snapshot as its value.
        return Collections.singletonList(
                new IndexRecord2(0, VolumeSnapshotIndex.versionToKey(version), snapshot.toByteArray()));
    }
}
