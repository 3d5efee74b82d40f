/*
 * Computes and applies changes to the eight counters of a task file progress record, such as files
 * processed, bytes processed, and files ok, lost, skipped or filtered out. A delta comes either
 * from a single record, resetting some or all of its counters, or from the difference between an
 * old and a new record. Apply adds each change to a record's counters, floors the result at zero
 * and returns a new record, or the same one if nothing changed.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskFileProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskFileProgress.Builder;

class TaskFileProgressDelta {
    private long filesProcessedDelta;
    private long bytesProcessedDelta;
    private long filesCorrectedDelta;
    private long filesOkDelta;
    private long filesSkippedDelta;
    private long lostFileCountDelta;
    private long filesFilteredOutDelta;
    private long newFileWithErrorCountDelta;

    /**
     * With negate true, applying the delta to this record brings all eight counters to zero. With
     * negate false only the three counters set after the if block are reset, and the processed,
     * corrected, ok and skipped totals are kept.
     */
    TaskFileProgressDelta(MAINTENANCEDATAMODEL.TaskFileProgress oldProgress, boolean negate) {
        if (negate) {
            filesProcessedDelta = -oldProgress.getFilesProcessed();
            bytesProcessedDelta = -oldProgress.getBytesProcessed();
            filesCorrectedDelta = -oldProgress.getFilesCorrected();
            filesOkDelta = -oldProgress.getFilesOk();
            filesSkippedDelta = -oldProgress.getFilesSkipped();
        }
        // These three are negated whatever the flag says. For example, a record with 4 lost files
        // and negate false still gets a lost-file delta of -4.
        lostFileCountDelta = -oldProgress.getLostFileCount();
        filesFilteredOutDelta = -oldProgress.getFilesFilteredOut();
        newFileWithErrorCountDelta = -oldProgress.getNewFileWithErrorCount();
    }

    /**
     * For example, bytes going from 1000 to 1500 give +500, and applying that to a total of 8000
     * gives 8500.
     */
    TaskFileProgressDelta(MAINTENANCEDATAMODEL.TaskFileProgress oldProgress, MAINTENANCEDATAMODEL.TaskFileProgress newProgress) {
        filesProcessedDelta = newProgress.getFilesProcessed() - oldProgress.getFilesProcessed();
        bytesProcessedDelta = newProgress.getBytesProcessed() - oldProgress.getBytesProcessed();
        filesCorrectedDelta = newProgress.getFilesCorrected() - oldProgress.getFilesCorrected();
        filesOkDelta = newProgress.getFilesOk() - oldProgress.getFilesOk();
        filesSkippedDelta = newProgress.getFilesSkipped() - oldProgress.getFilesSkipped();
        lostFileCountDelta = newProgress.getLostFileCount() - oldProgress.getLostFileCount();
        filesFilteredOutDelta = newProgress.getFilesFilteredOut() - oldProgress.getFilesFilteredOut();
        newFileWithErrorCountDelta = newProgress.getNewFileWithErrorCount() - oldProgress.getNewFileWithErrorCount();
    }

    boolean isEmpty() {
        return filesProcessedDelta == 0
                && bytesProcessedDelta == 0
                && filesCorrectedDelta == 0
                && filesOkDelta == 0
                && filesSkippedDelta == 0
                && lostFileCountDelta == 0
                && filesFilteredOutDelta == 0
                && newFileWithErrorCountDelta == 0;
    }

    MAINTENANCEDATAMODEL.TaskFileProgress apply(MAINTENANCEDATAMODEL.TaskFileProgress oldProgress) {
        // Returning the record as is avoids a copy when every delta is zero.
        if (isEmpty()) {
            return oldProgress;
        }
        MAINTENANCEDATAMODEL.TaskFileProgress.Builder progress = oldProgress.toBuilder();
        // Each counter is floored at zero, so a negation applied to a record with smaller counts
        // than the source still gives 0.
        progress.setFilesProcessed(Math.max(0, oldProgress.getFilesProcessed() + filesProcessedDelta));
        progress.setBytesProcessed(Math.max(0, oldProgress.getBytesProcessed() + bytesProcessedDelta));
        progress.setFilesCorrected(Math.max(0, oldProgress.getFilesCorrected() + filesCorrectedDelta));
        progress.setFilesOk(Math.max(0, oldProgress.getFilesOk() + filesOkDelta));
        progress.setFilesSkipped(Math.max(0, oldProgress.getFilesSkipped() + filesSkippedDelta));
        progress.setLostFileCount(Math.max(0, oldProgress.getLostFileCount() + lostFileCountDelta));
        progress.setFilesFilteredOut(Math.max(0, oldProgress.getFilesFilteredOut() + filesFilteredOutDelta));
        progress.setNewFileWithErrorCount(Math.max(0, oldProgress.getNewFileWithErrorCount() + newFileWithErrorCountDelta));

        return progress.build();
    }
}
