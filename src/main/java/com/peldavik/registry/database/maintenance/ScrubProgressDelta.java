/*
 * Computes signed per-counter changes between scrub progress records and applies them to another
 * record with each counter clamped at zero. The two-record constructor stores new minus old for
 * all eleven counters. The single-record constructor negates ok and the five repair or check
 * failure counters only when negate is true, and always negates the five detected-problem
 * counters. apply returns its input instance when isEmpty holds; otherwise it writes every counter
 * into a toBuilder copy.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.ScrubProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.ScrubProgress.Builder;

/**
 * Scrub progress delta; detected-problem counts are always reversed by the negating constructor,
 * repair and check failures only when negate is true.
 */
class ScrubProgressDelta {
    /**
     * Each field is a signed long added to the matching counter in apply, where zero leaves that
     * counter as stored.
     */
    private long okDelta;
    private long wrongFileSizeCountDelta;
    private long fileSizeCorrectionFailuresDelta;
    private long inconsistentReplicaSetCountDelta;
    private long ecInconsistentFileCountDelta;
    private long replicaSetConsistencyResetFailuresDelta;
    private long fileEcRepairFailuresDelta;
    private long fileEcConsistencyCheckFailuresDelta;
    private long crcMismatchCountDelta;
    private long crcRepairFailuresDelta;
    private long dataLossFileCountDelta;

    /**
     * With negate false only the five found-problem counters are reversed, so the delta is empty
     * only if all of them are zero.
     */
    ScrubProgressDelta(MAINTENANCEDATAMODEL.ScrubProgress oldProgress, boolean negate) {
        // Example: negate true on a record with ok 12 and crcRepairFailures 2 gives okDelta -12
        // and crcRepairFailuresDelta -2.
        if (negate) {
            okDelta = -oldProgress.getOk();
            fileSizeCorrectionFailuresDelta = -oldProgress.getFileSizeCorrectionFailures();
            replicaSetConsistencyResetFailuresDelta = -oldProgress.getReplicaSetConsistencyResetFailures();
            fileEcRepairFailuresDelta = -oldProgress.getFileEcRepairFailures();
            fileEcConsistencyCheckFailuresDelta = -oldProgress.getFileEcConsistencyCheckFailures();
            crcRepairFailuresDelta = -oldProgress.getCrcRepairFailures();
        }
        // These run regardless of negate.
        wrongFileSizeCountDelta = -oldProgress.getWrongFileSizeCount();
        // Example: negate false on a record with crcMismatchCount 3 still yields -3 here, so the
        // delta is not empty.
        crcMismatchCountDelta = -oldProgress.getCrcMismatchCount();
        inconsistentReplicaSetCountDelta = -oldProgress.getInconsistentReplicaSetCount();
        ecInconsistentFileCountDelta = -oldProgress.getEcInconsistentFileCount();
        dataLossFileCountDelta = -oldProgress.getDataLossFileCount();
    }

    /**
     * Each field is new minus old, so applying the result to oldProgress gives newProgress as long
     * as no counter clamps.
     */
    ScrubProgressDelta(MAINTENANCEDATAMODEL.ScrubProgress oldProgress, MAINTENANCEDATAMODEL.ScrubProgress newProgress) {
        okDelta = newProgress.getOk() - oldProgress.getOk();
        wrongFileSizeCountDelta = newProgress.getWrongFileSizeCount() - oldProgress.getWrongFileSizeCount();
        fileSizeCorrectionFailuresDelta = newProgress.getFileSizeCorrectionFailures() - oldProgress.getFileSizeCorrectionFailures();
        inconsistentReplicaSetCountDelta = newProgress.getInconsistentReplicaSetCount() - oldProgress.getInconsistentReplicaSetCount();
        replicaSetConsistencyResetFailuresDelta = newProgress.getReplicaSetConsistencyResetFailures() - oldProgress.getReplicaSetConsistencyResetFailures();
        ecInconsistentFileCountDelta = newProgress.getEcInconsistentFileCount() - oldProgress.getEcInconsistentFileCount();
        fileEcRepairFailuresDelta = newProgress.getFileEcRepairFailures() - oldProgress.getFileEcRepairFailures();
        fileEcConsistencyCheckFailuresDelta = newProgress.getFileEcConsistencyCheckFailures() - oldProgress.getFileEcConsistencyCheckFailures();
        crcMismatchCountDelta = newProgress.getCrcMismatchCount() - oldProgress.getCrcMismatchCount();
        crcRepairFailuresDelta = newProgress.getCrcRepairFailures() - oldProgress.getCrcRepairFailures();
        dataLossFileCountDelta = newProgress.getDataLossFileCount() - oldProgress.getDataLossFileCount();
    }

    /**
     * Every field must appear here; a field left out would be dropped whenever all the others were
     * zero.
     */
    boolean isEmpty() {
        return okDelta == 0
                && wrongFileSizeCountDelta == 0
                && fileSizeCorrectionFailuresDelta == 0
                && inconsistentReplicaSetCountDelta == 0
                && replicaSetConsistencyResetFailuresDelta == 0
                && ecInconsistentFileCountDelta == 0
                && fileEcRepairFailuresDelta == 0
                && fileEcConsistencyCheckFailuresDelta == 0
                && crcMismatchCountDelta == 0
                && crcRepairFailuresDelta == 0
                && dataLossFileCountDelta == 0;
    }

    /**
     * Every counter, including ok, is clamped at zero here.
     */
    MAINTENANCEDATAMODEL.ScrubProgress apply(MAINTENANCEDATAMODEL.ScrubProgress oldProgress) {
        // No copy is made in this case, so the caller gets back the identical message.
        if (isEmpty()) {
            return oldProgress;
        }
        // Fields of the record with no delta here keep their stored values through the builder
        // copy.
        MAINTENANCEDATAMODEL.ScrubProgress.Builder progress = oldProgress.toBuilder();
        // Example: ok 7 with delta -9 stores 0.
        progress.setOk(Math.max(0, oldProgress.getOk() + okDelta));
        // Example: wrong size count 2 plus a delta of +1 stores 3.
        progress.setWrongFileSizeCount(Math.max(0, oldProgress.getWrongFileSizeCount() + wrongFileSizeCountDelta));
        progress.setFileSizeCorrectionFailures(Math.max(0, oldProgress.getFileSizeCorrectionFailures() + fileSizeCorrectionFailuresDelta));
        progress.setInconsistentReplicaSetCount(Math.max(0, oldProgress.getInconsistentReplicaSetCount() + inconsistentReplicaSetCountDelta));
        progress.setReplicaSetConsistencyResetFailures(Math.max(0, oldProgress.getReplicaSetConsistencyResetFailures() + replicaSetConsistencyResetFailuresDelta));
        progress.setEcInconsistentFileCount(Math.max(0, oldProgress.getEcInconsistentFileCount() + ecInconsistentFileCountDelta));
        progress.setFileEcRepairFailures(Math.max(0, oldProgress.getFileEcRepairFailures() + fileEcRepairFailuresDelta));
        progress.setFileEcConsistencyCheckFailures(Math.max(0, oldProgress.getFileEcConsistencyCheckFailures() + fileEcConsistencyCheckFailuresDelta));
        progress.setCrcMismatchCount(Math.max(0, oldProgress.getCrcMismatchCount() + crcMismatchCountDelta));
        progress.setCrcRepairFailures(Math.max(0, oldProgress.getCrcRepairFailures() + crcRepairFailuresDelta));
        // Example: data loss count 1 with a delta of -4 stores 0.
        progress.setDataLossFileCount(Math.max(0, oldProgress.getDataLossFileCount() + dataLossFileCountDelta));
        // A new message is returned; oldProgress itself is left as it was.
        return progress.build();
    }
}
