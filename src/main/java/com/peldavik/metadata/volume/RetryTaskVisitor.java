package com.peldavik.metadata.volume;

import com.peldavik.database.RetentionPolicy;
import com.peldavik.database.store.IndexComponent;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.database2.Store;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * The retention policy of a volume database: the checkpoints the volume's snapshots are read at
 * are kept, all others may be deleted. It is registered with the database as a custom index
 * (after the snapshot index), and set as the database's retention policy once the indexes load.
 */
class RetryTaskVisitor implements IndexComponent, RetentionPolicy {

    /**
     * Owns no index, so apply never receives records; it is registered only to get the load hook.
     */
    private static final int[] noIndexes = new int[0];

    private final ReplicaManager volume;
    private final VolumeSnapshotIndex snapshotIndex;

    RetryTaskVisitor(ReplicaManager volume, VolumeSnapshotIndex snapshotIndex) {
        this.volume = volume;
        this.snapshotIndex = snapshotIndex;
    }

    // RetentionPolicy interface

    @Override
    public boolean isDeletable(LogSequenceNumber lsn) {
        try {
            // Only the checkpoints that snapshots are read at are kept, whatever their age.
            return !snapshotIndex.containsCheckpointLsn(lsn);
        } catch (Exception e) {
            // the snapshots are not known (yet): keep the checkpoint
            return false;
        }
    }

    @Override
    public boolean isDeletableAgainst(LogSequenceNumber lsn, LogSequenceNumber otherLsn) {
        // The other LSN does not matter; each checkpoint is judged on its own.
        return isDeletable(lsn);
    }

    @Override
    public boolean allowsDeletionOfCount(int count) {
        // No limit on how many checkpoints are deleted at once.
        return true;
    }

    // IndexComponent interface

    @Override
    public int[] getIndexIds() {
        return noIndexes;
    }

    @Override
    public void open(boolean isDebugMode) {
    }

    @Override
    public void close() {
    }

    @Override
    public void clear() {
    }

    @Override
    public void load(Store store) {
        // Installs this as the retention policy at load. Being registered after the snapshot index
        // means the snapshots are already loaded by then.
        volume.updateReplicaSet(this);
    }

    @Override
    public void save(Store store) {
    }

    @Override
    public void apply(LogSequenceNumber lsn, int indexId, IndexRecord2 update) {
    }
}
