/*
 * Tracks how far the deletion-error count of a delete-files progress record has moved, so the same
 * change can be added to another record. A delta is either the negation of one record or the
 * difference between two, and apply adds it with the result clamped at zero.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.DeleteFilesProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.DeleteFilesProgress.Builder;

class DeleteFilesProgressDelta {
    private long deletionErrorsDelta;

    /**
     * With negate false the delta stays zero, so apply returns its argument unchanged.
     */
    DeleteFilesProgressDelta(MAINTENANCEDATAMODEL.DeleteFilesProgress oldProgress, boolean negate) {
        if (negate) {
            deletionErrorsDelta = -oldProgress.getFilesWithDeletionErrors();
        }
    }

    DeleteFilesProgressDelta(MAINTENANCEDATAMODEL.DeleteFilesProgress oldProgress, MAINTENANCEDATAMODEL.DeleteFilesProgress newProgress) {
        deletionErrorsDelta = newProgress.getFilesWithDeletionErrors() - oldProgress.getFilesWithDeletionErrors();
    }

    boolean isEmpty() {
        return deletionErrorsDelta == 0;
    }

    MAINTENANCEDATAMODEL.DeleteFilesProgress apply(MAINTENANCEDATAMODEL.DeleteFilesProgress oldProgress) {
        if (isEmpty()) {
            return oldProgress;
        }
        MAINTENANCEDATAMODEL.DeleteFilesProgress.Builder progress = oldProgress.toBuilder();
        long updatedFilesWithDeletionErrors = oldProgress.getFilesWithDeletionErrors() + deletionErrorsDelta;
        // An old count of 3 with a delta of -5 is stored as 0, not -2.
        progress.setFilesWithDeletionErrors(Math.max(0, updatedFilesWithDeletionErrors));
        return progress.build();
    }
}
