/*
 * Finds data devices whose last cleanup is older than the configured interval and proposes one
 * CLEANUP task covering all of them. evaluate checks the policy and converts the interval to
 * milliseconds. selectStaleDevices then filters the devices, consults cleanupSelector, sorts the
 * stale ones and builds the task. The last cleanup time is the later of the stored device value
 * and the end of the latest usable CLEANUP_DATA_DEVICE task, and updateFromTasks writes that task
 * time back into the device. fillStatus reports the count from the latest selection.
 */
package com.peldavik.healthmanager.tasks;

import com.google.common.base.Strings;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.maintenance.progress.TaskProgressInterpreter;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.CleanupPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.StorageDeviceState;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** Suggests CLEANUP tasks for each data device which have not been cleaned up recently. */
public class CleanupCheck extends HealthCheck {
  private static final String checkName = "Cleanup";
  private final int taskPriority = HealthAction.cleanupPriority.get();
  private final TaskSkipChecker cleanupSelector;

  /**
   * Number of devices selected in the latest run; reset to 0 when the policy is disabled or the
   * interval is not positive.
   */
  private int devicesWithCleanupDue;

  public CleanupCheck() {
    this.cleanupSelector =
        new TaskSkipChecker(TaskType.CLEANUP_DATA_DEVICE, taskPriority)
            .enableLastAttemptCheck();
  }

  @Override
  public String getName() {
    return checkName;
  }

  @Override
  public void fillStatus(
      final Collection devices,
      final Collection services,
      final HealthManagerStatus.Builder healthManagerStatusBuilder) {
    healthManagerStatusBuilder.setDevicesWithCleanupDue(devicesWithCleanupDue);
  }

  @Override
  public HealthDecision evaluate(
      final long instant,
      final SystemState systemState,
      final DeviceGroupHealth deviceGroupHealth,
      final HealthManagerConfig healthManagerConfig) {
    CleanupPolicy cleanupPolicy = healthManagerConfig.getCleanupPolicy();

    if (!cleanupPolicy.getEnable()) {
      devicesWithCleanupDue = 0;
      log("--> Skipped: Disabled");
      return null;
    }

    // Seconds are converted to milliseconds; a zero or negative setting yields no decision.
    long interval = cleanupPolicy.getIntervalS() * 1000L;
    if (interval <= 0) {
      log("--> Skipped: Invalid interval of " + cleanupPolicy.getIntervalS() + "s");
      devicesWithCleanupDue = 0;
      return null;
    }

    HealthDecision decision = selectStaleDevices(instant, systemState, interval);

    if (null == decision) {
      log("--> Skipped: No new cleanup tasks required");
      return null;
    }

    log("--> Decision: " + decision);
    return decision;
  }

  HealthDecision selectStaleDevices(long instant, SystemState systemState, long interval) {
    List staleDevices = new ArrayList();

    cleanupSelector.setCurrentTime(instant);

    for (DeviceView deviceView : systemState.getDevices()) {
      // Only devices that have usable online DATA_DEVICE content and are not defective are
      // considered.
      if (!deviceView.isOnlineContentUsable(ContentType.DATA_DEVICE) || deviceView.isDefective()) {
        continue;
      }

      // Taking the maximum lets either source prove a recent cleanup; for example, with an
      // interval of 86,400 s (86,400,000 ms) and a latest cleanup at 1,000, the device is stale
      // only once instant exceeds 86,401,000.
      long latestCleanup = Math.max(deviceView.getLastCleanupMs(), lastCleanupTime(deviceView));
      if (latestCleanup + interval >= instant) {
        continue;
      }

      // A non-empty message from the selector means this device cannot be scheduled now, so it is
      // logged and skipped.
      String issue = deviceView.getPresubmitMessage(cleanupSelector);
      if (!Strings.isNullOrEmpty(issue)) {
        log(issue);
        continue;
      }

      staleDevices.add(deviceView);
    }

    // Set before the empty check so that fillStatus reports 0 when nothing is stale.
    devicesWithCleanupDue = staleDevices.size();

    if (staleDevices.isEmpty()) {
      return null;
    }

    // Devices are ordered by deviceAgeOrder before their IDs are added to the task.
    staleDevices.sort(deviceAgeOrder);

    TaskDescriptor.Builder descriptorBuilder =
        TaskDescriptor.newBuilder()
            .setTaskType(TaskType.CLEANUP)
            .setTaskPriority(taskPriority);
    for (DeviceView device : (List<DeviceView>) staleDevices) {
      descriptorBuilder.addRestrictToDevices(device.getDeviceId());
    }

    String explanation =
        String.format(
            "CLEANUP for %d data devices; time since last cleanup exceeds %s",
            staleDevices.size(), UnitFormatter.formatShortDuration(interval));
    return new HealthDecision(checkName, new HealthAction(descriptorBuilder.build(), explanation));
  }

  /** Order in which the stale devices are added to the CLEANUP task. */
  private static final Comparator deviceAgeOrder = new CleanupDeviceComparator();

  @Override
  public void updateFromTasks(final StorageDeviceState deviceView) {
    // The cast requires the passed state to also be a DeviceView; only a positive time is written,
    // so a missing, attention-needing or canceled task never overwrites the stored value with 0.
    long time = lastCleanupTime((DeviceView) deviceView);
    if (time > 0) deviceView.setLastCleanupMs(time);
  }

  /**
   * Returns the CLEANUP_DATA_DEVICE task's end timestamp, or 0 when there is no task,
   * TaskProgressInterpreter says it needs attention, or it was canceled; 0 loses against any
   * stored time in the maximum above.
   */
  private long lastCleanupTime(DeviceView deviceView) {
    TaskRecord cleanupTask = deviceView.getTask(TaskType.CLEANUP_DATA_DEVICE);

    if (cleanupTask == null) {
      return 0;
    }

    if (TaskProgressInterpreter.needsAttention(cleanupTask)
        || cleanupTask.getTaskState() == TaskState.State.CANCELED) {
      return 0;
    }

    return cleanupTask.getEndTimestampMs();
  }
}
