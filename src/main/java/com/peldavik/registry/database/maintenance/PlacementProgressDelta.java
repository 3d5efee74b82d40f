/*
 * Computes signed per-counter changes between placement progress records and replays them onto
 * another record through a toBuilder copy. The two-record constructor stores new minus old for
 * each counter, while the single-record constructor stores the negation of one record's counters:
 * some unconditionally, some only when negate is true. isEmpty lets apply hand back its input
 * instance when all twelve deltas are zero. The lost-volume delta is measured on the two permanent
 * counts but added to the stored lostVolumeCount, so that field moves by the change in the sum
 * rather than being set to it.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PlacementProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PlacementProgress.Builder;

/**
 * Placement progress delta; lostVolumeCount is derived from two source fields rather than copied
 * from one.
 */
class PlacementProgressDelta {
    /**
     * Each field is a signed long added to the matching counter in apply; zero leaves that counter
     * as stored.
     */
    private long okDelta;
    private long replicaSetMismatchesDelta;
    private long fileMajorityInaccessibleFailuresDelta;
    private long replicaPlacingEnforcementFailuresDelta;
    private long orphanedFileCountDelta;
    private long fileVolumeDeletedCountDelta;
    private long fileUnknownToVolumeCountDelta;
    private long replicaUnknownToFileCountDelta;
    private long replicaCleanupFailuresDelta;
    private long fileEcRepairFailuresDelta;
    /**
     * Cleared disk space is an amount rather than a count, yet apply clamps it at zero like the
     * counters.
     */
    private long clearedDiskSpaceDelta;
    /**
     * Holds a change in the sum of two permanent counts, not the change of any single stored
     * field.
     */
    private long lostVolumeCountDelta;

    /**
     * Six counters are reversed only with negate; the rest, including the lost-volume sum, are
     * reversed always.
     */
    PlacementProgressDelta(MAINTENANCEDATAMODEL.PlacementProgress oldProgress, boolean negate) {
        // Example: negate false on a record with ok 9 and orphaned 4 leaves okDelta at 0 but
        // orphanedFileCountDelta at -4.
        if (negate) {
            okDelta = -oldProgress.getOk();
            fileMajorityInaccessibleFailuresDelta = -oldProgress.getFileMajorityInaccessibleFailures();
            replicaPlacingEnforcementFailuresDelta = -oldProgress.getReplicaPlacingEnforcementFailures();
            replicaCleanupFailuresDelta = -oldProgress.getReplicaCleanupFailures();
            // Subtracting from the field's initial zero gives the same value as assigning the
            // negation.
            fileEcRepairFailuresDelta -= oldProgress.getFileEcRepairFailures();
            clearedDiskSpaceDelta = -oldProgress.getClearedDiskSpace();
        }
        // These assignments sit outside the if, so the same record gives these values whichever
        // flag is passed.
        replicaSetMismatchesDelta = -oldProgress.getReplicaSetMismatchesPolicyRequirementsCount();
        orphanedFileCountDelta = -oldProgress.getOrphanedFileCount();
        fileVolumeDeletedCountDelta = -oldProgress.getFileVolumeDeletedCount();
        fileUnknownToVolumeCountDelta = -oldProgress.getFileUnknownToVolumeCount();
        replicaUnknownToFileCountDelta = -oldProgress.getReplicaUnknownToFileCount();
        // Lost volumes are the sum of permanently lost and permanently unsatisfiable placement
        // volumes; example 2 + 3 gives a delta of -5.
        lostVolumeCountDelta = -(oldProgress.getPermanentLostVolumeCount() + oldProgress.getPermanentUnsatisfiableReplicaPlacementVolumeCount());
    }

    /**
     * Example: ok 10 before and 14 after gives okDelta +4; a counter that fell from 6 to 2 gives
     * -4.
     */
    PlacementProgressDelta(MAINTENANCEDATAMODEL.PlacementProgress oldProgress, MAINTENANCEDATAMODEL.PlacementProgress newProgress) {
        okDelta = newProgress.getOk() - oldProgress.getOk();
        replicaSetMismatchesDelta = newProgress.getReplicaSetMismatchesPolicyRequirementsCount() - oldProgress.getReplicaSetMismatchesPolicyRequirementsCount();
        fileMajorityInaccessibleFailuresDelta = newProgress.getFileMajorityInaccessibleFailures() - oldProgress.getFileMajorityInaccessibleFailures();
        replicaPlacingEnforcementFailuresDelta = newProgress.getReplicaPlacingEnforcementFailures() - oldProgress.getReplicaPlacingEnforcementFailures();
        orphanedFileCountDelta = newProgress.getOrphanedFileCount() - oldProgress.getOrphanedFileCount();
        fileVolumeDeletedCountDelta = newProgress.getFileVolumeDeletedCount() - oldProgress.getFileVolumeDeletedCount();
        fileUnknownToVolumeCountDelta = newProgress.getFileUnknownToVolumeCount() - oldProgress.getFileUnknownToVolumeCount();
        replicaUnknownToFileCountDelta = newProgress.getReplicaUnknownToFileCount() - oldProgress.getReplicaUnknownToFileCount();
        replicaCleanupFailuresDelta = newProgress.getReplicaCleanupFailures() - oldProgress.getReplicaCleanupFailures();
        fileEcRepairFailuresDelta = newProgress.getFileEcRepairFailures() - oldProgress.getFileEcRepairFailures();
        clearedDiskSpaceDelta = newProgress.getClearedDiskSpace() - oldProgress.getClearedDiskSpace();
        // The same sum is built for both records so the delta matches what apply adds to
        // lostVolumeCount.
        long newLostVolume = newProgress.getPermanentLostVolumeCount() + newProgress.getPermanentUnsatisfiableReplicaPlacementVolumeCount();
        long oldLostVolume = oldProgress.getPermanentLostVolumeCount() + oldProgress.getPermanentUnsatisfiableReplicaPlacementVolumeCount();
        // Example: old 2 + 3 = 5 and new 4 + 3 = 7 gives a delta of +2.
        lostVolumeCountDelta = newLostVolume - oldLostVolume;
    }

    /**
     * Every field must appear here; a field left out would be dropped whenever all the others were
     * zero.
     */
    boolean isEmpty() {
        return okDelta == 0
                && replicaSetMismatchesDelta == 0
                && fileMajorityInaccessibleFailuresDelta == 0
                && replicaPlacingEnforcementFailuresDelta == 0
                && orphanedFileCountDelta == 0
                && fileVolumeDeletedCountDelta == 0
                && fileUnknownToVolumeCountDelta == 0
                && replicaUnknownToFileCountDelta == 0
                && replicaCleanupFailuresDelta == 0
                && fileEcRepairFailuresDelta == 0
                && clearedDiskSpaceDelta == 0
                && lostVolumeCountDelta == 0;
    }

    MAINTENANCEDATAMODEL.PlacementProgress apply(MAINTENANCEDATAMODEL.PlacementProgress oldProgress) {
        // No copy is made in this case, so the caller gets back the identical message.
        if (isEmpty()) {
            return oldProgress;
        }
        // The builder starts from the full record, so fields with no delta here, including the two
        // permanent counts, pass through unchanged.
        MAINTENANCEDATAMODEL.PlacementProgress.Builder progress = oldProgress.toBuilder();
        // Unlike every other field here, ok is not clamped, so it can go below zero if the delta
        // exceeds the stored value.
        progress.setOk(oldProgress.getOk() + okDelta);
        // Example: mismatches 1 with a delta of -3 would be -2, so 0 is stored.
        progress.setReplicaSetMismatchesPolicyRequirementsCount(Math.max(0, oldProgress.getReplicaSetMismatchesPolicyRequirementsCount() + replicaSetMismatchesDelta));
        progress.setFileMajorityInaccessibleFailures(Math.max(0, oldProgress.getFileMajorityInaccessibleFailures() + fileMajorityInaccessibleFailuresDelta));
        progress.setReplicaPlacingEnforcementFailures(Math.max(0, oldProgress.getReplicaPlacingEnforcementFailures() + replicaPlacingEnforcementFailuresDelta));
        progress.setOrphanedFileCount(Math.max(0, oldProgress.getOrphanedFileCount() + orphanedFileCountDelta));
        progress.setFileVolumeDeletedCount(Math.max(0, oldProgress.getFileVolumeDeletedCount() + fileVolumeDeletedCountDelta));
        progress.setFileUnknownToVolumeCount(Math.max(0, oldProgress.getFileUnknownToVolumeCount() + fileUnknownToVolumeCountDelta));
        progress.setReplicaUnknownToFileCount(Math.max(0, oldProgress.getReplicaUnknownToFileCount() + replicaUnknownToFileCountDelta));
        progress.setReplicaCleanupFailures(Math.max(0, oldProgress.getReplicaCleanupFailures() + replicaCleanupFailuresDelta));
        progress.setFileEcRepairFailures(Math.max(0, oldProgress.getFileEcRepairFailures() + fileEcRepairFailuresDelta));
        // Example: 500 cleared with a delta of -800 stores 0 rather than -300.
        progress.setClearedDiskSpace(Math.max(0, oldProgress.getClearedDiskSpace() + clearedDiskSpaceDelta));
        // The delta comes from the two summed permanent counts but is added to the stored
        // lostVolumeCount field itself.
        progress.setLostVolumeCount(Math.max(0, oldProgress.getLostVolumeCount() + lostVolumeCountDelta));

        // A new message is returned; oldProgress itself is left as it was.
        return progress.build();
    }
}
