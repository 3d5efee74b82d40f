package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;

/**
 * Make-device tasks: a single unit of work; the status line is the one the task records.
 */
class MakeDeviceProgressInterpreter extends TaskProgressInterpreter {

  @Override
  Collection<MAINTENANCEAPI.TaskInfo.Performance> getPerformances(TaskRecord task) {
    return Arrays.asList(getRegistryProgress(task));
  }

  @Override
  protected String getStatusMessage(TaskRecord task) {
    final String message = super.getStatusMessage(task);
    // A non-empty generic status wins; only an empty one falls back to the make-device status.
    return message.isEmpty() ? task.getTaskProgress().getMakeDeviceProgress().getStatus() : message;
  }
}
