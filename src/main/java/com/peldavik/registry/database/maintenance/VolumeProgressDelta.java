/*
 * Holds signed per-field changes to a TaskVolumeProgress message and applies them to another
 * progress. One constructor builds the change that cancels a given progress, negating either all
 * fields or only volumes lost. The other builds the difference between two snapshots of the same
 * progress. applyTo adds the change field by field and floors each result at zero.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskVolumeProgress;

/**
 * Changes in the metrics of {@link
 * com.peldavik.proto.MAINTENANCEDATAMODEL.TaskVolumeProgress}.
 */
class VolumeProgressDelta {
    /**
     * Each field is a signed change to the like-named TaskVolumeProgress field, and zero means no
     * change.
     */
    private long volumesProcessed;

    private long volumesOk;

    private long volumesCorrected;

    private long volumesPlacementRulesViolated;

    private long volumesUnmatchedReplicationFactor;

    private long volumesQuorumViolated;

    private long volumesWithUnknownOnDiskMetadataSize;

    private long volumesWithMetadataServiceRpcError;

    private long unknownVolumesToEnforcePlacementFor;

    private long volumesLost;

    /**
     * Signed change in cleared disk space, following the same rule as the volume counts.
     */
    private long clearedDiskSpace;

    /**
     * Negates the given progress, so applying the result to that same progress zeroes it. With
     * includeFullProgress false, only volumesLost is negated and every other field stays 0; for
     * example, lost 3 and processed 10 give lost -3 and processed 0.
     */
    VolumeProgressDelta(
            TaskVolumeProgress progressToReverse,
            boolean includeFullProgress) {
        if (includeFullProgress) {
            volumesProcessed = -progressToReverse.getVolumesProcessed();
            volumesOk = -progressToReverse.getVolumesOk();
            volumesCorrected = -progressToReverse.getVolumesCorrected();
            volumesPlacementRulesViolated =
                    -progressToReverse.getVolumesPlacementRulesViolated();
            volumesUnmatchedReplicationFactor =
                    -progressToReverse.getVolumesUnmatchedReplicationFactor();
            volumesQuorumViolated =
                    -progressToReverse.getVolumesQuorumViolated();
            volumesWithUnknownOnDiskMetadataSize =
                    -progressToReverse.getVolumesWithUnknownOnDiskMetadataSize();
            volumesWithMetadataServiceRpcError =
                    -progressToReverse.getVolumesWithMetadataServiceRpcError();
            unknownVolumesToEnforcePlacementFor =
                    -progressToReverse.getUnknownVolumesToEnforcePlacementFor();

            clearedDiskSpace = -progressToReverse.getClearedDiskSpace();
        }
        // Negated even when includeFullProgress is false.
        volumesLost = -progressToReverse.getVolumesLost();
    }

    /**
     * Each field is update minus reference. Processed going from 10 to 14 gives +4, and a drop
     * from 14 to 10 gives -4.
     */
    VolumeProgressDelta(
            TaskVolumeProgress reference,
            TaskVolumeProgress update) {
        this.volumesProcessed =
                update.getVolumesProcessed() - reference.getVolumesProcessed();
        this.volumesOk =
                update.getVolumesOk() - reference.getVolumesOk();
        this.volumesCorrected =
                update.getVolumesCorrected() - reference.getVolumesCorrected();
        this.volumesPlacementRulesViolated =
                update.getVolumesPlacementRulesViolated() -
                reference.getVolumesPlacementRulesViolated();
        this.volumesUnmatchedReplicationFactor =
                update.getVolumesUnmatchedReplicationFactor() -
                reference.getVolumesUnmatchedReplicationFactor();
        this.volumesQuorumViolated =
                update.getVolumesQuorumViolated() -
                reference.getVolumesQuorumViolated();
        this.volumesWithUnknownOnDiskMetadataSize =
                update.getVolumesWithUnknownOnDiskMetadataSize() -
                reference.getVolumesWithUnknownOnDiskMetadataSize();
        this.volumesWithMetadataServiceRpcError =
                update.getVolumesWithMetadataServiceRpcError() -
                reference.getVolumesWithMetadataServiceRpcError();
        this.unknownVolumesToEnforcePlacementFor =
                update.getUnknownVolumesToEnforcePlacementFor() -
                reference.getUnknownVolumesToEnforcePlacementFor();
        this.volumesLost =
                update.getVolumesLost() -
                reference.getVolumesLost();
        this.clearedDiskSpace = update.getClearedDiskSpace() -
                                reference.getClearedDiskSpace();
    }

    /**
     * True only when all eleven fields are zero.
     */
    boolean isEmpty() {
        return volumesProcessed == 0 &&
               volumesOk == 0 &&
               volumesCorrected == 0 &&
               volumesPlacementRulesViolated == 0 &&
               volumesUnmatchedReplicationFactor == 0 &&
               volumesQuorumViolated == 0 &&
               volumesWithUnknownOnDiskMetadataSize == 0 &&
               volumesWithMetadataServiceRpcError == 0 &&
               unknownVolumesToEnforcePlacementFor == 0 &&
               volumesLost == 0 &&
               clearedDiskSpace == 0;
    }

    /**
     * Returns target itself when the change is empty. Otherwise it builds a new message where each
     * field is target plus change floored at 0, so processed 2 with change -5 gives 0 rather than
     * -3. toBuilder copies the fields not tracked here from target.
     */
    TaskVolumeProgress applyTo(TaskVolumeProgress target) {
        if (isEmpty()) {
            return target;
        }

        TaskVolumeProgress.Builder updatedProgress = target.toBuilder();
        updatedProgress.setVolumesProcessed(
                Math.max(0,
                        target.getVolumesProcessed() + volumesProcessed));
        updatedProgress.setVolumesOk(
                Math.max(0, target.getVolumesOk() + volumesOk));
        updatedProgress.setVolumesCorrected(
                Math.max(0, target.getVolumesCorrected() + volumesCorrected));
        updatedProgress.setVolumesPlacementRulesViolated(
                Math.max(0,
                        target.getVolumesPlacementRulesViolated() +
                        volumesPlacementRulesViolated));
        updatedProgress.setVolumesUnmatchedReplicationFactor(
                Math.max(0, target.getVolumesUnmatchedReplicationFactor() +
                            volumesUnmatchedReplicationFactor));
        updatedProgress.setVolumesQuorumViolated(
                Math.max(0,
                        target.getVolumesQuorumViolated() +
                        volumesQuorumViolated));
        updatedProgress.setVolumesWithUnknownOnDiskMetadataSize(
                Math.max(0,
                        target.getVolumesWithUnknownOnDiskMetadataSize() +
                        volumesWithUnknownOnDiskMetadataSize));
        updatedProgress.setVolumesWithMetadataServiceRpcError(
                Math.max(0,
                        target.getVolumesWithMetadataServiceRpcError() +
                        volumesWithMetadataServiceRpcError));
        updatedProgress.setUnknownVolumesToEnforcePlacementFor(
                Math.max(0, target.getUnknownVolumesToEnforcePlacementFor() +
                            unknownVolumesToEnforcePlacementFor));
        updatedProgress.setVolumesLost(
                Math.max(0, target.getVolumesLost() + volumesLost));
        updatedProgress.setClearedDiskSpace(
                Math.max(0, target.getClearedDiskSpace() + clearedDiskSpace));
        return updatedProgress.build();
    }
}
