/*
 * Carries changes to the files-deleted and replica-deletion-error counters of an erase-volume
 * progress record from one record onto another. It is built as either the negation of a record or
 * the difference between an old and a new record. Apply adds the change through a builder copy,
 * floors each counter at zero and leaves the remaining fields untouched.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EraseVolumeProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EraseVolumeProgress.Builder;

class EraseVolumeProgressDelta {
    private long filesDeletedSuccessfullyDelta;
    private long filesWithReplicaDeletionErrorDelta;
    private long devicesWithReplicaDeletionErrorDelta;

    /**
     * When negate is set, applying the delta to this record clears all three counters. Otherwise
     * nothing changes.
     */
    EraseVolumeProgressDelta(MAINTENANCEDATAMODEL.EraseVolumeProgress oldProgress, boolean negate) {
        if (negate) {
            filesDeletedSuccessfullyDelta = -oldProgress.getFilesDeletedSuccessfully();
            filesWithReplicaDeletionErrorDelta = -oldProgress.getFilesWithReplicaDeletionError();
            devicesWithReplicaDeletionErrorDelta = -oldProgress.getDevicesWithReplicaDeletionError();
        }
    }

    /**
     * For example, devices with errors going from 2 to 1 gives -1, and applying that to a total of
     * 5 leaves 4.
     */
    EraseVolumeProgressDelta(MAINTENANCEDATAMODEL.EraseVolumeProgress oldProgress, MAINTENANCEDATAMODEL.EraseVolumeProgress newProgress) {
        filesDeletedSuccessfullyDelta = newProgress.getFilesDeletedSuccessfully() - oldProgress.getFilesDeletedSuccessfully();
        filesWithReplicaDeletionErrorDelta = newProgress.getFilesWithReplicaDeletionError() - oldProgress.getFilesWithReplicaDeletionError();
        devicesWithReplicaDeletionErrorDelta = newProgress.getDevicesWithReplicaDeletionError() - oldProgress.getDevicesWithReplicaDeletionError();
    }

    boolean isEmpty() {
        return filesDeletedSuccessfullyDelta == 0
                && filesWithReplicaDeletionErrorDelta == 0
                && devicesWithReplicaDeletionErrorDelta == 0;
    }

    MAINTENANCEDATAMODEL.EraseVolumeProgress apply(MAINTENANCEDATAMODEL.EraseVolumeProgress oldProgress) {
        // The same record instance is returned when there is nothing to add.
        if (isEmpty()) {
            return oldProgress;
        }
        MAINTENANCEDATAMODEL.EraseVolumeProgress.Builder progress = oldProgress.toBuilder();
        // The sum is clamped: an old value of 1 with a delta of -3 is written as 0.
        progress.setFilesDeletedSuccessfully(Math.max(0, oldProgress.getFilesDeletedSuccessfully() + filesDeletedSuccessfullyDelta));
        progress.setFilesWithReplicaDeletionError(Math.max(0, oldProgress.getFilesWithReplicaDeletionError() + filesWithReplicaDeletionErrorDelta));
        progress.setDevicesWithReplicaDeletionError(Math.max(0, oldProgress.getDevicesWithReplicaDeletionError() + devicesWithReplicaDeletionErrorDelta));
        return progress.build();
    }
}
