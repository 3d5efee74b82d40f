package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;

/**
 * Erase-snapshot tasks: files deleted; files whose replicas could not all be deleted are errors.
 */
class EraseSnapshotProgressInterpreter extends TaskProgressInterpreter {

  @Override
  Collection<MAINTENANCEAPI.TaskInfo.Performance> getPerformances(TaskRecord task) {
    return Arrays.asList(getFileProgress2(task), getByteProgress(task));
  }

  @Override
  long getFileErrorCount(TaskRecord task) {
    // The errors come from the erase-snapshot progress, not from the file progress counters.
    return task.getTaskProgress().getEraseSnapshotProgress().getFilesWithReplicaDeletionError();
  }
}
