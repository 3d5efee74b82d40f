/*
 * Counts both lost files and files with errors as scrub file errors. It also treats any failed
 * scrub repair counter as a task failure.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.systemstate.TaskRecord;

/**
 * Scrub tasks (and data device catch-up): files lost are errors; repairs that failed need attention.
 */
class ScrubProgressInterpreter extends TaskProgressInterpreter {

  @Override
  long getFileErrorCount(TaskRecord task) {
    // The two counters are summed, for example 2 lost and 3 with errors give 5.
    return task.getTaskProgress().getFileProgress().getLostFileCount()
        + task.getTaskProgress().getFileProgress().getNewFileWithErrorCount();
  }

  @Override
  boolean hasFailures(TaskRecord task) {
    final MAINTENANCEDATAMODEL.ScrubProgress scrub = task.getTaskProgress().getScrubProgress();
    // Any of the five repair-failure counters above zero marks failures, even when the base check
    // reports none.
    return super.hasFailures(task)
        || scrub.getCrcRepairFailures() > 0
        || scrub.getFileEcRepairFailures() > 0
        || scrub.getFileEcConsistencyCheckFailures() > 0
        || scrub.getFileSizeCorrectionFailures() > 0
        || scrub.getReplicaSetConsistencyResetFailures() > 0;
  }
}
