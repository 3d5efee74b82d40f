/*
 * Reports a catch-up task's progress as a file performance and a byte performance, and counts lost
 * files as its file errors.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;

/**
 * Catch-up tasks: bring the replicas of files up to date.
 */
class CatchUpProgressInterpreter extends TaskProgressInterpreter {

  @Override
  Collection<MAINTENANCEAPI.TaskInfo.Performance> getPerformances(TaskRecord task) {
    // Files come first, then bytes.
    return Arrays.asList(getFileProgress2(task), getByteProgress(task));
  }

  @Override
  long getFileErrorCount(TaskRecord task) {
    // Only lost files count as errors here.
    return task.getTaskProgress().getFileProgress().getLostFileCount();
  }
}
