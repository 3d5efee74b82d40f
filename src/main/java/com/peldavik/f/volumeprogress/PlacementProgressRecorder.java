package com.peldavik.f.volumeprogress;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PlacementProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;

import java.util.HashSet;
import java.util.Set;

/**
 * Adds placement counters and the sets of lost and unsatisfiable volumes. These are restored from
 * the given TaskProgress so a resumed task keeps its totals.
 */
public class PlacementProgressRecorder extends FileProgressRecorder {
    protected static final IntegerConstant correctionFailureLimit = new IntegerConstant(
            "task.placementProgress.correctionFailureLimit", 1000);

    private final PlacementProgress.Builder placementProgress;

    /** Modification sync on this */
    private final Set permanentUnsatisfiableVolumes;

    /**
     * Also guarded by this. Sets drop duplicate volume names, so each volume is reported once.
     */
    private final Set permanentLostVolumes;

    public PlacementProgressRecorder(TaskProgress taskProgress) {
        super(taskProgress);

        placementProgress = taskProgress.getPlacementProgress().toBuilder();
        // Seeded from the saved lists so volumes recorded before a restart stay reported.
        permanentLostVolumes = new HashSet(taskProgress.getPlacementProgress()
            .getPermanentLostVolumeList());
        permanentUnsatisfiableVolumes = new HashSet(taskProgress.getPlacementProgress()
            .getPermanentUnsatisfiableReplicaPlacementVolumeList());
    }

    @Override
    public synchronized TaskProgress.Builder fillProgress() {
        // Clears the repeated fields before re-adding the sets, otherwise each call would append
        // the volumes again.
        return super.fillProgress().setPlacementProgress(
            placementProgress.clearPermanentUnsatisfiableReplicaPlacementVolume()
                .addAllPermanentUnsatisfiableReplicaPlacementVolume(permanentUnsatisfiableVolumes)
                .clearPermanentLostVolume().addAllPermanentLostVolume(permanentLostVolumes));
    }

    /**
     * Each event bumps its placement counter and at most one file outcome (ok, corrected or lost).
     * Failure events leave the file outcome counters untouched.
     */
    public synchronized void recordEvent(PlacementEvent file_correction_event) {
        switch (file_correction_event) {
        case OK:
            placementProgress.setOk(placementProgress.getOk() + 1);
            incrementFilesOk();
            break;
        case REPLICA_PLACING_FAILED:
            // A failed placement also counts as a policy mismatch, so the mismatch total includes
            // failures.
            placementProgress.setReplicaPlacingEnforcementFailures(placementProgress
                .getReplicaPlacingEnforcementFailures() + 1);
            placementProgress.setReplicaSetMismatchesPolicyRequirementsCount(placementProgress
                .getReplicaSetMismatchesPolicyRequirementsCount() + 1);
            break;
        case MAJORITY_INACCESSIBLE:
            // An inaccessible majority also counts toward the policy-mismatch total.
            placementProgress.setFileMajorityInaccessibleFailures(placementProgress
                .getFileMajorityInaccessibleFailures() + 1);
            placementProgress.setReplicaSetMismatchesPolicyRequirementsCount(placementProgress
                .getReplicaSetMismatchesPolicyRequirementsCount() + 1);
            break;
        case REPLICA_SET_POLICY_MISMATCH:
            placementProgress.setReplicaSetMismatchesPolicyRequirementsCount(placementProgress
                .getReplicaSetMismatchesPolicyRequirementsCount() + 1);
            // We assume that it was corrected.
            incrementFilesCorrected();
            break;
        case ORPHANED_FILE:
            placementProgress.setOrphanedFileCount(placementProgress.getOrphanedFileCount() + 1);
            incrementFilesCorrected();
            break;
        case REPLICA_CLEANUP_FAILED:
            placementProgress.setReplicaCleanupFailures(placementProgress
                .getReplicaCleanupFailures() + 1);
            break;
        case FILE_UNKNOWN_TO_VOLUME:
            placementProgress.setFileUnknownToVolumeCount(placementProgress
                .getFileUnknownToVolumeCount() + 1);
            incrementFilesCorrected();
            break;
        case FILE_VOLUME_DELETED:
            placementProgress.setFileVolumeDeletedCount(placementProgress
                .getFileVolumeDeletedCount() + 1);
            incrementFilesCorrected();
            break;
        case REPLICA_UNKNOWN_TO_FILE:
            placementProgress.setReplicaUnknownToFileCount(placementProgress
                .getReplicaUnknownToFileCount() + 1);
            incrementFilesCorrected();
            break;
        case SEGMENT_UNKNOWN_TO_LAYOUT:
            placementProgress.setSegmentUnknownToLayoutCount(placementProgress
                .getSegmentUnknownToLayoutCount() + 1);
            incrementFilesCorrected();
            break;
        case EC_REPAIR_FAILED:
            placementProgress.setFileEcRepairFailures(placementProgress
                .getFileEcRepairFailures() + 1);
            break;
        // Only the corrected count changes; there is no placement counter for expiry.
        case RETENTION_EXPIRED:
            incrementFilesCorrected();
            break;
        case INCONSISTENT_FILESIZE:
            // Counted as a lost file, like LOST.
        case LOST:
            // Reached by both INCONSISTENT_FILESIZE, which falls through, and LOST.
            incrementLostFileCount();
            break;
        }
    }

    protected synchronized void addClearedDiskSpace(long size) {
        placementProgress.setClearedDiskSpace(placementProgress.getClearedDiskSpace() + size);
    }

    protected synchronized void addPermanentLostVolume(String volume) {
        permanentLostVolumes.add(volume);
    }

    protected synchronized void addPermanentUnsatisfiableVolume(String volume) {
        permanentUnsatisfiableVolumes.add(volume);
    }

    /**
     * Stores the UUID bytes decoded as a UTF-8 string.
     */
    public synchronized void recordUnsatisfiableVolume(VolumeRef volume) {
        addPermanentUnsatisfiableVolume(volume.getVolumeId().toStringUtf8());
    }
}
