/*
 * Reports check-files progress as file, byte and scanning performances. The file error count comes
 * from the file progress's new-file-with-error counter.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;

/**
 * Check-files tasks: files checked, and the files the scan filtered out.
 */
class CheckFilesProgressInterpreter extends TaskProgressInterpreter {

  @Override
  Collection<MAINTENANCEAPI.TaskInfo.Performance> getPerformances(TaskRecord task) {
    // Adds the scanning performance after files and bytes.
    return Arrays.asList(getFileProgress2(task), getByteProgress(task), getScanningProgress(task));
  }

  @Override
  long getFileErrorCount(TaskRecord task) {
    // Lost files are not counted as errors.
    return task.getTaskProgress().getFileProgress().getNewFileWithErrorCount();
  }
}
