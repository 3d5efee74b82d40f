/*
 * Holds the outcome of cleaning one file entry; the delete callbacks fill in status, freed space
 * and error text, and CleanupTask reads them through the getters.
 */
package com.peldavik.f.cleanup;

import com.peldavik.maintenance.FileEntry;
import com.peldavik.f.volumeprogress.PlacementEvent;

/**
 * Result of cleaning up a single file entry.
 */
public class CleanupResult {

    final ReplicaCleanup owner;

    PlacementEvent status;

    boolean volumeUnknown;

    long clearedDiskSpace;

    String errorMessage;

    CleanupResult(ReplicaCleanup owner) {
        this.owner = owner;

        // A failed delete later switches this to REPLICA_CLEANUP_FAILED.
        status = PlacementEvent.OK;
    }

    public FileEntry getTask() {
        return owner.replicaTask;
    }

    public PlacementEvent getStatus() {
        return status;
    }

    public boolean isVolumeUnknown() {
        return volumeUnknown;
    }

    public long getClearedDiskSpace() {
        return clearedDiskSpace;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
