package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;

/**
 * Release rollout tasks: reported as a single unit of work.
 */
class ReleaseRolloutProgressInterpreter extends TaskProgressInterpreter {

  @Override
  Collection<MAINTENANCEAPI.TaskInfo.Performance> getPerformances(TaskRecord task) {
    // This reuses the registry progress, so the rollout counts as one unit of work.
    return Arrays.asList(getRegistryProgress(task));
  }
}
