package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;

/**
 * Fstrim tasks: one trim run per device, reported as a single unit of work.
 */
class FstrimProgressInterpreter extends TaskProgressInterpreter {

  @Override
  Collection<MAINTENANCEAPI.TaskInfo.Performance> getPerformances(TaskRecord task) {
    // Only the registry progress is reported; there are no file or byte counters.
    return Arrays.asList(getRegistryProgress(task));
  }
}
