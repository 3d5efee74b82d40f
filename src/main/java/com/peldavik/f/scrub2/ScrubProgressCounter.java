/*
 * Counts the outcome of each scrubbed file, and each erasure-coded consistency check result, into
 * scrub counters that start from the given task progress. Successful repairs and OK files also
 * update the inherited file counters. Failed repairs instead increment a matching failure counter.
 * fillProgress attaches the current scrub counters to the inherited progress builder. Every
 * mutation and fillProgress synchronize on the instance, so a snapshot never sees half of a
 * two-field increment.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.REMOTEMAINTENANCE;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.REMOTEMAINTENANCE.CheckConsistencyResponse.Result;

public class ScrubProgressCounter extends FileProgressRecorder {

    /**
     * Starts from a copy of the incoming scrub section, so counting resumes from earlier totals: a
     * resumed task with ok=5 reports 6 after one more OK file.
     */
    private final MAINTENANCEDATAMODEL.ScrubProgress.Builder scrubBuilder;

    public ScrubProgressCounter(MAINTENANCEDATAMODEL.TaskProgress progress) {
        super(progress);
        this.scrubBuilder = progress.getScrubProgress().toBuilder();
    }

    /**
     * Synchronized with the counting methods so the attached scrub builder is not changed while it
     * is read.
     */
    @Override
    public synchronized MAINTENANCEDATAMODEL.TaskProgress.Builder fillProgress() {
        return super.fillProgress()
                .setScrubProgress(scrubBuilder);
    }

    /**
     * Handles a result of an EC consistency check.
     * If the response is null, then nothing happens.
     */
    void countConsistencyCheck(REMOTEMAINTENANCE.CheckConsistencyResponse.Result consistencyCheckResponse) {
        // Returns before taking the lock, so a missing response changes no counter.
        if (consistencyCheckResponse == null) {
            // there was no response at all
            return;
        }

        synchronized (this) {
            // Any result other than SKIPPED, REPAIRED or INCONSISTENT falls to the default branch
            // and is counted as undecided.
            switch (consistencyCheckResponse) {
                case SKIPPED:
                    scrubBuilder.setEcConsistencyCheckSkipped(scrubBuilder.getEcConsistencyCheckSkipped() + 1);
                    break;
                case REPAIRED:
                    scrubBuilder.setEcConsistencyCheckRepaired(scrubBuilder.getEcConsistencyCheckRepaired() + 1);
                    break;
                case INCONSISTENT:
                    scrubBuilder.setEcConsistencyCheckInconsistent(scrubBuilder.getEcConsistencyCheckInconsistent() + 1);
                    // An inconsistent result also counts as a per-file consistency check failure,
                    // so both counters rise together.
                    scrubBuilder.setFileEcConsistencyCheckFailures(scrubBuilder.getFileEcConsistencyCheckFailures() + 1);
                    break;
                default:
                    scrubBuilder.setEcConsistencyCheckUndecided(scrubBuilder.getEcConsistencyCheckUndecided() + 1);
                    break;
            }
        }
    }

    /**
     * Each outcome increments one category count. A repaired outcome also calls
     * incrementFilesCorrected, while a failed repair bumps its own failure counter and no
     * inherited file counter.
     */
    public synchronized void countScrubOutcome(ScrubOutcome scrubOutcome) {
        switch (scrubOutcome) {
            case OK:
                scrubBuilder.setOk(scrubBuilder.getOk() + 1);
                // OK is the only outcome that reaches the files-OK counter.
                this.incrementFilesOk();
                break;

            case WRONG_FILE_SIZE_CORRECTED:
                scrubBuilder.setWrongFileSizeCount(scrubBuilder.getWrongFileSizeCount() + 1);
                this.incrementFilesCorrected();
                break;

            case INCONSISTENT_REPLICA_SET_RESET:
                scrubBuilder.setInconsistentReplicaSetCount(scrubBuilder.getInconsistentReplicaSetCount() + 1);
                this.incrementFilesCorrected();
                break;

            case EC_ENCODING_REPAIRED:
                scrubBuilder.setEcInconsistentFileCount(scrubBuilder.getEcInconsistentFileCount() + 1);
                this.incrementFilesCorrected();
                break;

            case CRC_REPAIRED:
                scrubBuilder.setCrcMismatchCount(scrubBuilder.getCrcMismatchCount() + 1);
                this.incrementFilesCorrected();
                break;

            // The category total counts corrected and failed files alike, so 3 wrong-size files
            // with 1 failure means 2 were corrected.
            case FILE_SIZE_CORRECTION_FAILURE:
                scrubBuilder.setWrongFileSizeCount(scrubBuilder.getWrongFileSizeCount() + 1);
                scrubBuilder.setFileSizeCorrectionFailures(scrubBuilder.getFileSizeCorrectionFailures() + 1);
                break;

            case REPLICA_CONSISTENCY_RESET_FAILURE:
                scrubBuilder.setInconsistentReplicaSetCount(scrubBuilder.getInconsistentReplicaSetCount() + 1);
                scrubBuilder.setReplicaSetConsistencyResetFailures(scrubBuilder.getReplicaSetConsistencyResetFailures() + 1);
                break;

            case EC_REPAIR_FAILURE:
                scrubBuilder.setEcInconsistentFileCount(scrubBuilder.getEcInconsistentFileCount() + 1);
                scrubBuilder.setFileEcRepairFailures(scrubBuilder.getFileEcRepairFailures() + 1);
                break;

            case CRC_REPAIR_FAILURE:
                scrubBuilder.setCrcMismatchCount(scrubBuilder.getCrcMismatchCount() + 1);
                scrubBuilder.setCrcRepairFailures(scrubBuilder.getCrcRepairFailures() + 1);
                break;

            // Data loss touches only its own count, not the inherited file counters.
            case DATA_FILE_LOSS:
                scrubBuilder.setDataLossFileCount(scrubBuilder.getDataLossFileCount() + 1);
                break;

            // An enum constant not listed here throws, and a null outcome throws
            // NullPointerException at the switch.
            default:
                throw new UnsupportedOperationException("Unsupported scrub progress counter: " + scrubOutcome);
        }
    }
}
