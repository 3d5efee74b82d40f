/*
 * Reports volume update and reaccounting tasks through a single volume performance, with lost
 * volumes as errors.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;

/**
 * Volume update and reaccounting tasks: they work volume by volume.
 */
class VolumeUpdateProgressInterpreter extends TaskProgressInterpreter {

  @Override
  Collection<MAINTENANCEAPI.TaskInfo.Performance> getPerformances(TaskRecord task) {
    // A single entry; no file or byte figures are reported.
    return Arrays.asList(getVolumeProgress2(task));
  }

  @Override
  long getVolumeErrorCount(TaskRecord task) {
    // Lost volumes are the only errors counted.
    return task.getTaskProgress().getVolumeProgress().getVolumesLost();
  }
}
