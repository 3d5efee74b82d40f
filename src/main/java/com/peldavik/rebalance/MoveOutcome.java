/*
 * Collects the result of one file's move: status, cleared bytes, failure flags and error message.
 * MoveCallback fills it in and RebalanceTask reads it; the file comes from the owning rebalancer.
 */
package com.peldavik.rebalance;

import com.peldavik.maintenance.FileEntry;
import com.peldavik.f.volumeprogress.PlacementEvent;

class MoveOutcome {
    final FileRebalancer rebalancer;

    PlacementEvent status;
    long clearedDiskSpace;
    boolean unrecoverable;
    boolean retriable;
    boolean recoverable;
    boolean fromBacklog;
    String errorMessage;

    MoveOutcome(FileRebalancer r) {
        rebalancer = r;
        // Starts as OK, so outcomes reported without a repair, such as from CorrectionCallback,
        // carry that status.
        this.status = PlacementEvent.OK;
    }

    FileEntry getFile() {
        return rebalancer.file;
    }

    PlacementEvent getStatus() {
        return status;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    boolean getFromBacklog() {
        return fromBacklog;
    }

    boolean getUnrecoverable() {
        return unrecoverable;
    }

    boolean getRetriable() {
        return retriable;
    }

    boolean getRecoverable() {
        return recoverable;
    }

    long getClearedDiskSpace() {
        return clearedDiskSpace;
    }
}
