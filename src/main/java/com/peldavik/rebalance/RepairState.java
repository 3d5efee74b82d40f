/*
 * Mutable outcome of one ReplicaSetRepair, filled in by the callbacks of that repair and passed to
 * its result listener, which reads it through the getters.
 */
package com.peldavik.rebalance;

import com.peldavik.maintenance.FileEntry;
import com.peldavik.f.volumeprogress.PlacementEvent;

import java.util.Set;

class RepairState {
    final ReplicaSetRepair owner;
    PlacementEvent result;
    boolean needsRetry;
    boolean incomplete;
    boolean outdated;
    boolean skipped;
    long clearedDiskSpace;
    String errorMessage;
    /**
     * Device ids taken from the corrector's result; null on paths that never go through the
     * corrector.
     */
    Set<Long> resultSet;

    RepairState(ReplicaSetRepair owner) {
        this.owner = owner;
        // Starts as OK, so the listener sees OK unless a path assigns another event.
        this.result = PlacementEvent.OK;
    }

    FileEntry getFile() {
        return owner.fileInfo;
    }

    PlacementEvent getResult() {
        return result;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    boolean isNeedsRetry() {
        return needsRetry;
    }

    boolean isOutdated() {
        return outdated;
    }

    boolean isSkipped() {
        return skipped;
    }

    boolean isIncomplete() {
        return incomplete;
    }

    long getClearedDiskSpace() {
        return clearedDiskSpace;
    }

    Set<Long> getResultSet() {
        return resultSet;
    }

}
