/*
 * Reports progress for placement-style tasks. getPerformances adds a volume performance only when
 * a volume-count estimate is positive, and file plus byte performances only when a file-count
 * estimate is positive. hasFailures adds a summed count of placement failures to the base check.
 * The two constructor flags decide which flag-gated counters join that sum;
 * TaskProgressInterpreter builds instances with (true, false) and (true, true).
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.Performance;
import com.peldavik.systemstate.TaskRecord;

import java.util.ArrayList;
import java.util.Collection;

class PlacementProgressInterpreter extends TaskProgressInterpreter {
  /**
   * When true, the file-majority-inaccessible, replica-placing-enforcement and EC-repair failure
   * counters join the failure sum.
   */
  private final boolean enforcesPlacement;
  /**
   * When true, replica cleanup failures join the failure sum.
   */
  private final boolean cleansReplicas;

  PlacementProgressInterpreter(boolean enforcesPlacement, boolean cleansReplicas) {
    this.enforcesPlacement = enforcesPlacement;
    this.cleansReplicas = cleansReplicas;
  }

  @Override
  Collection<MAINTENANCEAPI.TaskInfo.Performance> getPerformances(TaskRecord task) {
    // At most three entries are added, in the order volume, file, byte; the list is empty when
    // both estimates are zero or below.
    Collection<MAINTENANCEAPI.TaskInfo.Performance> result = new ArrayList<>(3);
    if (task.getTaskProgress().getCollectedMetrics().getTargetVolumeCountEstimate() > 0) {
      result.add(getVolumeProgress2(task));
    }
    if (task.getTaskProgress().getCollectedMetrics().getTargetFileCountEstimate() > 0) {
      result.add(getFileProgress2(task));
      result.add(getByteProgress(task));
    }
    return result;
  }

  @Override
  boolean hasFailures(TaskRecord task) {
    // Short-circuits, so the counter sum is only computed when the base check reports no failure.
    return super.hasFailures(task) || getPlacementFailureCount(task) > 0;
  }

  /**
   * Returns the total number of failures that occurred while placing a volume or file as
   * requested.
   */
  private long getPlacementFailureCount(TaskRecord task) {
    var placementProgress = task.getTaskProgress().getPlacementProgress();
    var volumeProgress = task.getTaskProgress().getVolumeProgress();
    // Lost files, new files with errors, every volume counter and both permanent counts always add
    // in. Example: with enforcesPlacement false and cleansReplicas true, only replica cleanup
    // failures are added from the flag-gated group.
    return task.getTaskProgress().getFileProgress().getLostFileCount()
        + task.getTaskProgress().getFileProgress().getNewFileWithErrorCount()
        + (enforcesPlacement ? placementProgress.getFileMajorityInaccessibleFailures() : 0)
        + (enforcesPlacement ? placementProgress.getReplicaPlacingEnforcementFailures() : 0)
        + (cleansReplicas ? placementProgress.getReplicaCleanupFailures() : 0)
        + (enforcesPlacement ? placementProgress.getFileEcRepairFailures() : 0)
        + volumeProgress.getVolumesPlacementRulesViolated()
        + volumeProgress.getVolumesUnmatchedReplicationFactor()
        + volumeProgress.getVolumesQuorumViolated()
        + volumeProgress.getVolumesWithUnknownOnDiskMetadataSize()
        + volumeProgress.getVolumesWithMetadataServiceRpcError()
        + volumeProgress.getUnknownVolumesToEnforcePlacementFor()
        + volumeProgress.getVolumesLost()
        + placementProgress.getPermanentLostVolumeCount()
        + placementProgress.getPermanentUnsatisfiableReplicaPlacementVolumeCount()
        ;
  }
}
