package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;

/**
 * Registry device tasks: one unit of work, done when the task terminates.
 */
class RegistryProgressInterpreter extends TaskProgressInterpreter {

  @Override
  Collection<MAINTENANCEAPI.TaskInfo.Performance> getPerformances(TaskRecord task) {
    // There is one performance entry: the registry progress covers the whole task as one unit.
    return Arrays.asList(getRegistryProgress(task));
  }
}
