/*
 * Holds field-wise changes to the three counters of an erase-snapshot progress record, so that a
 * change seen on one record can be added to another total. The change is either the negation of
 * one record or new minus old. Apply adds it, floors each counter at zero and keeps every other
 * field of the record.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EraseSnapshotProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EraseSnapshotProgress.Builder;

class EraseSnapshotProgressDelta {
    private long filesDeletedSuccessfullyDelta;
    private long filesWithReplicaDeletionErrorDelta;
    private long devicesWithReplicaDeletionErrorDelta;

    /**
     * Applied to the same record, the negated delta brings all three counters to zero. With negate
     * false every field stays zero, so apply is a no-op.
     */
    EraseSnapshotProgressDelta(MAINTENANCEDATAMODEL.EraseSnapshotProgress oldProgress, boolean negate) {
        if (negate) {
            filesDeletedSuccessfullyDelta = -oldProgress.getFilesDeletedSuccessfully();
            filesWithReplicaDeletionErrorDelta = -oldProgress.getFilesWithReplicaDeletionError();
            devicesWithReplicaDeletionErrorDelta = -oldProgress.getDevicesWithReplicaDeletionError();
        }
    }

    /**
     * Deltas may be negative when a counter went down. For example, 10 deleted files before and 14
     * after give +4, and applying that to a total of 30 gives 34.
     */
    EraseSnapshotProgressDelta(MAINTENANCEDATAMODEL.EraseSnapshotProgress oldProgress, MAINTENANCEDATAMODEL.EraseSnapshotProgress newProgress) {
        filesDeletedSuccessfullyDelta = newProgress.getFilesDeletedSuccessfully() - oldProgress.getFilesDeletedSuccessfully();
        filesWithReplicaDeletionErrorDelta = newProgress.getFilesWithReplicaDeletionError() - oldProgress.getFilesWithReplicaDeletionError();
        devicesWithReplicaDeletionErrorDelta = newProgress.getDevicesWithReplicaDeletionError() - oldProgress.getDevicesWithReplicaDeletionError();
    }

    boolean isEmpty() {
        return filesDeletedSuccessfullyDelta == 0
                && filesWithReplicaDeletionErrorDelta == 0
                && devicesWithReplicaDeletionErrorDelta == 0;
    }

    MAINTENANCEDATAMODEL.EraseSnapshotProgress apply(MAINTENANCEDATAMODEL.EraseSnapshotProgress oldProgress) {
        // An empty delta hands back the same instance without building a copy.
        if (isEmpty()) {
            return oldProgress;
        }
        MAINTENANCEDATAMODEL.EraseSnapshotProgress.Builder progress = oldProgress.toBuilder();
        // A negative delta larger than the target's count yields 0 rather than a negative count.
        progress.setFilesDeletedSuccessfully(Math.max(0, oldProgress.getFilesDeletedSuccessfully() + filesDeletedSuccessfullyDelta));
        progress.setFilesWithReplicaDeletionError(Math.max(0, oldProgress.getFilesWithReplicaDeletionError() + filesWithReplicaDeletionErrorDelta));
        progress.setDevicesWithReplicaDeletionError(Math.max(0, oldProgress.getDevicesWithReplicaDeletionError() + devicesWithReplicaDeletionErrorDelta));
        return progress.build();
    }
}
