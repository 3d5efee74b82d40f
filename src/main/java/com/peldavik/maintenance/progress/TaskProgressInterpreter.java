/*
 * Maps each maintenance task type to a progress interpreter and turns a TaskRecord into
 * Performance messages for display. A static EnumMap is built once at class load, and forTaskType
 * resolves from it. The static checks hasProblems and needsAttention dispatch through forTaskType
 * to the instance hooks for error counts and failures. In this base class those hooks report
 * nothing, and subclasses override them and getPerformances. The shared builders compute a rate as
 * processed divided by runtime seconds. They set the total to the processed count once FINISHED,
 * and otherwise to the larger of processed and a positive estimate.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.Performance;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.Performance.Type;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.systemstate.TaskRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class TaskProgressInterpreter {
  /**
   * Returned for any task type missing from the map, so callers get zero error counts, no failures
   * and the three generic performances.
   */
  private static final TaskProgressInterpreter fallback = new TaskProgressInterpreter();

  /**
   * Filled once during class initialisation and wrapped as unmodifiable, so lookups cannot alter
   * it; one interpreter instance often serves several task types.
   */
  private final static Map<MAINTENANCEDATAMODEL.TaskType, TaskProgressInterpreter> interpreters =
      Collections.unmodifiableMap(createInterpreters());


  private static Map<MAINTENANCEDATAMODEL.TaskType, TaskProgressInterpreter> createInterpreters() {
    var scrubProgress = new ScrubProgressInterpreter();
    var rebalanceDataProgress = new RebalanceDataProgressInterpreter();
    var rebalanceMetadataProgress = new RebalanceMetadataProgressInterpreter();
    var placementProgress = new PlacementTaskInfo(true, false);
    var registryProgress = new RegistryProgressInterpreter();
    var metadataProgress = new MetadataDeviceProgressInterpreter();
    var fstrimProgress = new FstrimProgressInterpreter();
    var cleanupProgress = new PlacementTaskInfo(false, true);
    var makeDeviceProgress = new MakeDeviceProgressInterpreter();
    var eraseVolumesProgress = new EraseVolumeTaskInfo();
    var eraseSnapshotProgress = new EraseSnapshotProgressInterpreter();
    // Receives the same instance that is mapped below for ENFORCE_VOLUME_FILE_PLACEMENT,
    // DRAIN_DATA_DEVICE, REGENERATE_DATA_DEVICE and ENFORCE_FILE_PLACEMENT.
    var copyFileProgress = new CopyFilesTaskInfo(placementProgress);
    var releaseRolloutProgress = new ReleaseRolloutProgressInterpreter();
    var updateVolumesProgress = new VolumeUpdateProgressInterpreter();
    var catchUpProgress = new CatchUpProgressInterpreter();
    var deleteFilesProgress = new DeleteFilesTaskInfo();
    var checkFilesProgress = new CheckFilesProgressInterpreter();
    var convertFilesProgress = new ConvertFilesProgressInterpreter();
    Map<MAINTENANCEDATAMODEL.TaskType, TaskProgressInterpreter> map =
        new EnumMap<MAINTENANCEDATAMODEL.TaskType, TaskProgressInterpreter>(
            MAINTENANCEDATAMODEL.TaskType.class);
    map.put(MAINTENANCEDATAMODEL.TaskType.CLEANUP, cleanupProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.CLEANUP_DATA_DEVICE, cleanupProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.CLEANUP_VOLUME, cleanupProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.RETENTION_CLEANUP_VOLUME, cleanupProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.RETENTION_CLEANUP_VOLUMES, cleanupProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.DRAIN_METADATA_DEVICE, metadataProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.DRAIN_REGISTRY_DEVICE, registryProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.ENFORCE_VOLUME_FILE_PLACEMENT, placementProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.ENFORCE_VOLUME_PLACEMENT, metadataProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.ENFORCE_REGISTRY_PLACEMENT, registryProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.DRAIN_DATA_DEVICE, placementProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.REGENERATE_DATA_DEVICE, placementProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.REGENERATE_METADATA_DEVICE, metadataProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.REGENERATE_REGISTRY_DEVICE, registryProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.CATCH_UP_DATA_DEVICE, scrubProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.CATCH_UP_METADATA_DEVICE, metadataProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.SCRUB_VOLUME, scrubProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICES, rebalanceDataProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICE, rebalanceDataProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.REBALANCE_METADATA, rebalanceMetadataProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.REBALANCE_METADATA_DEVICES, rebalanceMetadataProgress);

    // Fresh PlacementProgressInterpreter instances with their own flags: REGENERATE_DEVICE and
    // ENFORCE_PLACEMENT count enforcement failures but not cleanup failures, while DRAIN_DEVICE
    // counts both.
    map.put(MAINTENANCEDATAMODEL.TaskType.REGENERATE_DEVICE,
        new PlacementProgressInterpreter(true, false));
    map.put(MAINTENANCEDATAMODEL.TaskType.DRAIN_DEVICE,
        new PlacementProgressInterpreter(true, true));
    map.put(MAINTENANCEDATAMODEL.TaskType.SCRUB, scrubProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.ENFORCE_FILE_PLACEMENT, placementProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.ENFORCE_PLACEMENT,
        new PlacementProgressInterpreter(true, false));
    map.put(MAINTENANCEDATAMODEL.TaskType.CATCH_UP, catchUpProgress);

    map.put(MAINTENANCEDATAMODEL.TaskType.CATCH_UP_DATA, catchUpProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.CATCH_UP_METADATA, catchUpProgress);

    map.put(MAINTENANCEDATAMODEL.TaskType.FSTRIM, fstrimProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.FSTRIM_DEVICE, fstrimProgress);

    map.put(MAINTENANCEDATAMODEL.TaskType.MAKE_DEVICES, makeDeviceProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.MAKE_DEVICE, makeDeviceProgress);

    map.put(MAINTENANCEDATAMODEL.TaskType.ERASE_VOLUME, eraseVolumesProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.ERASE_VOLUMES, eraseVolumesProgress);

    map.put(MAINTENANCEDATAMODEL.TaskType.ERASE_SNAPSHOT, eraseSnapshotProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.ERASE_SNAPSHOTS, eraseSnapshotProgress);

    map.put(MAINTENANCEDATAMODEL.TaskType.COPY_FILES_BATCH, copyFileProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.COPY_FILES, copyFileProgress);

    map.put(MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUTS, releaseRolloutProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUT, releaseRolloutProgress);

    map.put(MAINTENANCEDATAMODEL.TaskType.REACCOUNT_VOLUME, updateVolumesProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.REACCOUNT_VOLUMES, updateVolumesProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.UPDATE_VOLUME, updateVolumesProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.UPDATE_VOLUMES, updateVolumesProgress);

    map.put(MAINTENANCEDATAMODEL.TaskType.DELETE_FILES_IN_VOLUME, deleteFilesProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.DELETE_FILES_IN_VOLUMES, deleteFilesProgress);

    map.put(MAINTENANCEDATAMODEL.TaskType.CHECK_FILES_IN_VOLUME, checkFilesProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.CHECK_FILES_IN_VOLUMES, checkFilesProgress);

    map.put(MAINTENANCEDATAMODEL.TaskType.CONVERT_FILES_IN_VOLUME, convertFilesProgress);
    map.put(MAINTENANCEDATAMODEL.TaskType.CONVERT_FILES_IN_VOLUMES, convertFilesProgress);
    return map;
  }

  public static TaskProgressInterpreter forTaskType(MAINTENANCEDATAMODEL.TaskType type) {
    // EnumMap.get returns null both for an unmapped type and for a null type, so both reach the
    // fallback branch.
    TaskProgressInterpreter result = interpreters.get(type);
    if (result == null) {
      // With assertions enabled this throws AssertionError, surfacing unmapped types in tests.
      // Otherwise the missing type is only logged at debug level and the fallback is used.
      assert false : "There is no dedicated progress interpreter for task type " + type;
      Logging.logMessage(Logging.LEVEL_DEBUG, type,
          "There is no dedicated progress interpreter for task type %s yet.", type);
      return fallback;
    }
    return result;
  }

  /**
   * Returns whether a task failed or its interpreter reports file or volume errors.
   */
  public static boolean hasProblems(TaskRecord task) {
    // A FAILED task counts as a problem without consulting any interpreter.
    if (task.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.FAILED) {
      return true;
    }
    var interpreter = TaskProgressInterpreter.forTaskType(task.getTaskType());
    // The counts come from the type's own overrides; for types served by the base class both are
    // 0, so only FAILED makes them problems.
    if (interpreter.getFileErrorCount(task) > 0 || interpreter.getVolumeErrorCount(task) > 0) {
      return true;
    }
    return false;
  }

  /** Returns whether the task needs attention */
  public static boolean needsAttention(TaskRecord task) {
    // A failed or erroring task returns true before hasFailures runs; otherwise the interpreter is
    // looked up again to ask it.
    return hasProblems(task) || forTaskType(task.getTaskType()).hasFailures(task);
  }

  /**
   * The base returns a new empty mutable list on each call.
   */
  Collection<MAINTENANCEAPI.TaskInfo.ErrorDetails> getExtraPerformances(TaskRecord task) {
    return new ArrayList<>();
  }

  Collection<MAINTENANCEAPI.TaskInfo.Performance> getPerformances(TaskRecord task) {
    // Arrays.asList gives a fixed-size list in byte, file, volume order. All three entries are
    // always present, even when no estimates were collected.
    return Arrays.asList(getByteProgress(task), getFileProgress2(task), getVolumeProgress2(task));
  }

  /**
   * Base default; it feeds the FILE performance error field and hasProblems.
   */
  long getFileErrorCount(TaskRecord taskInfo) {
    return 0;
  }

  /**
   * Base default; it feeds the VOLUME performance error field and hasProblems.
   */
  long getVolumeErrorCount(TaskRecord taskInfo) {
    return 0;
  }

  /**
   * Base default, consulted by needsAttention after hasProblems.
   */
  boolean hasFailures(TaskRecord taskInfo) {
    return false;
  }

  protected MAINTENANCEAPI.TaskInfo.Performance getByteProgress(TaskRecord taskInfo) {
    var bytesProgress = MAINTENANCEAPI.TaskInfo.Performance.newBuilder()
        .setType(MAINTENANCEAPI.TaskInfo.Performance.Type.BYTE);
    var fileProgress = taskInfo.getTaskProgress().getFileProgress();
    // Example: 2500 ms of runtime gives 2.5 s, so 10,000 bytes gives a rate of 4000 per second. A
    // zero runtime leaves perSecond unset instead of dividing by zero.
    float timeInSecs = taskInfo.getTotalRuntimeMs() / 1000f;
    if (timeInSecs > 0) {
      bytesProgress.setPerSecond(fileProgress.getBytesProcessed() / timeInSecs);
    }
    bytesProgress.setProcessed(fileProgress.getBytesProcessed());
    // A finished task shows as complete. Otherwise the total is never below processed: 120
    // processed against an estimate of 100 gives a total of 120. With no positive estimate the
    // total stays unset.
    if (taskInfo.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.FINISHED) {
      bytesProgress.setTotal(bytesProgress.getProcessed());
    } else if (taskInfo.getTaskProgress().getCollectedMetrics().getTargetSizeEstimateBytes() > 0) {
      bytesProgress.setTotal(Math.max(bytesProgress.getProcessed(),
          taskInfo.getTaskProgress().getCollectedMetrics().getTargetSizeEstimateBytes()));
    }
    return bytesProgress.build();
  }

  protected MAINTENANCEAPI.TaskInfo.Performance getFileProgress2(TaskRecord taskInfo) {
    var fileProgress = MAINTENANCEAPI.TaskInfo.Performance.newBuilder()
        .setType(MAINTENANCEAPI.TaskInfo.Performance.Type.FILE);
    var fileProgressInfo = taskInfo.getTaskProgress().getFileProgress();
    float timeInSecs = taskInfo.getTotalRuntimeMs() / 1000f;
    if (timeInSecs > 0) {
      fileProgress.setPerSecond(fileProgressInfo.getFilesProcessed() / timeInSecs);
    }
    fileProgress.setProcessed(fileProgressInfo.getFilesProcessed());
    // Dispatches to the subclass override, so the error count is type-specific while the other
    // fields are shared.
    fileProgress.setError(getFileErrorCount(taskInfo));

    if (taskInfo.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.FINISHED) {
      fileProgress.setTotal(fileProgress.getProcessed());
    } else if (taskInfo.getTaskProgress().getCollectedMetrics().getTargetFileCountEstimate() > 0) {
      fileProgress.setTotal(Math.max(fileProgress.getProcessed(),
          taskInfo.getTaskProgress().getCollectedMetrics().getTargetFileCountEstimate()));
    }
    return fileProgress.build();
  }

  protected MAINTENANCEAPI.TaskInfo.Performance getScanningProgress(TaskRecord taskInfo) {
    // Counts files filtered out during scanning and sets only a rate, with no total or error.
    var fileProgress = MAINTENANCEAPI.TaskInfo.Performance.newBuilder()
        .setType(MAINTENANCEAPI.TaskInfo.Performance.Type.SCANNING).setProcessed(
            taskInfo.getTaskProgress().getFileProgress().getFilesFilteredOut());
    float timeInSecs = taskInfo.getTotalRuntimeMs() / 1000f;
    if (timeInSecs > 0) {
      fileProgress.setPerSecond(fileProgress.getProcessed() / timeInSecs);
    }
    return fileProgress.build();
  }

  protected MAINTENANCEAPI.TaskInfo.Performance getVolumeProgress2(TaskRecord taskInfo) {
    var volumeProgress = MAINTENANCEAPI.TaskInfo.Performance.newBuilder()
        .setType(MAINTENANCEAPI.TaskInfo.Performance.Type.VOLUME);
    var volumeProgressInfo = taskInfo.getTaskProgress().getVolumeProgress();
    float timeInSecs = taskInfo.getTotalRuntimeMs() / 1000f;
    if (timeInSecs > 0) {
      volumeProgress.setPerSecond(volumeProgressInfo.getVolumesProcessed() / timeInSecs);
    }
    volumeProgress.setProcessed(volumeProgressInfo.getVolumesProcessed());
    // The error value comes from the overridable getVolumeErrorCount, like the file variant.
    volumeProgress.setError(getVolumeErrorCount(taskInfo));
    if (taskInfo.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.FINISHED) {
      volumeProgress.setTotal(volumeProgress.getProcessed());
    } else if (taskInfo.getTaskProgress().getCollectedMetrics()
        .getTargetVolumeCountEstimate() > 0) {
      volumeProgress.setTotal(Math.max(volumeProgress.getProcessed(),
          taskInfo.getTaskProgress().getCollectedMetrics().getTargetVolumeCountEstimate()));
    }
    return volumeProgress.build();
  }

  protected MAINTENANCEAPI.TaskInfo.Performance getRegistryProgress(TaskRecord taskInfo) {
    var registryProgress = MAINTENANCEAPI.TaskInfo.Performance.newBuilder()
        .setType(MAINTENANCEAPI.TaskInfo.Performance.Type.REGISTRY);
    // The registry is treated as a single unit: the total is fixed at 1, processed becomes 1 once
    // the task is terminated, and error becomes 1 when it FAILED.
    registryProgress.setTotal(1);
    if (taskInfo.isTerminated()) {
      registryProgress.setProcessed(1);
    }
    if (taskInfo.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.FAILED) {
      registryProgress.setError(1);
    }

    return registryProgress.build();
  }

  protected String getStatusMessage(TaskRecord taskInfo) {
    // A stored error message takes precedence over the stalled hint; an empty string means there
    // is nothing to report.
    if (!taskInfo.getTaskProgress().getErrorMessage().isEmpty()) {
      return taskInfo.getTaskProgress().getErrorMessage();
    }
    if (taskInfo.isStalled()) {
      return "Stalled. Check service & device availability.";
    }
    return "";
  }
}
