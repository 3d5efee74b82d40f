package com.peldavik.f.cleanup;

import com.peldavik.f.volumeprogress.PlacementProgressRecorder;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;

/**
 * Progress of the cleanup tasks: the files of a data device ({@link CleanupTask}) with their
 * placement outcomes, and the index entries of a volume ({@link CleanupVolumeTask}), counted as
 * processed, corrected (deleted or repaired) or skipped (left untreated) entries.
 */
public class CleanupProgress extends PlacementProgressRecorder {

    public CleanupProgress(TaskProgress taskProgress) {
        super(taskProgress);
    }

    @Override
    public synchronized void addClearedDiskSpace(long size) {
        super.addClearedDiskSpace(size);
    }

    /** A file whose volume is not known: its volume is reported among the unknown volumes. */
    public void recordUnknownVolume(FileEntry file) {
        // Recorded by volume id among the permanently lost volumes.
        addPermanentLostVolume(file.getVolumeId());
    }

    public void addProcessedEntries(long count) {
        addFilesProcessed(count);
    }

    /**
     * Deleted metadata entries, tombstones and repaired hardlinks all add to one corrected count.
     * The progress cannot tell them apart.
     */
    public void addDeletedFileMetadataEntries(long count) {
        addFilesCorrected(count);
    }

    public void addDeletedTombstones(long count) {
        addFilesCorrected(count);
    }

    public void addCorrectedHardlinks(long count) {
        addFilesCorrected(count);
    }

    public void addUntreatedEntries(long count) {
        // Untreated entries show up as skipped files.
        addFilesSkipped(count);
    }
}
