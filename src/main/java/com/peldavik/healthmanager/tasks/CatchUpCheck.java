/*
 * Decides which devices need catch-up tasks and reports how many are due. evaluate walks each
 * service's devices and drops content types already covered by a CATCH_UP_DATA_DEVICE or
 * CATCH_UP_METADATA_DEVICE task. It then hands the remaining per-device content sets to
 * addTasksForService, which groups the devices and builds one HealthAction per non-empty group.
 * fillStatus repeats the same filtering over a device collection to publish the longest
 * unavailable duration as a gauge and to add health reasons. updateFromTasks feeds finished
 * catch-up tasks back into device state by marking the matching content available at the task's
 * end time.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.metrics.Gauge;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CatchUpSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.systemstate.DeviceContentState;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.Service;
import com.peldavik.systemstate.StorageDeviceState;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.util.IsoTimestamp;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/** Checks each device if it should get a CATCH_UP task */
public class CatchUpCheck extends HealthCheck {
  private static final String checkName = "CatchUp";
  /**
   * Read once when the check is constructed; every task built by addTasksForService carries this
   * priority.
   */
  private final int taskPriority = HealthAction.catchUpPriority.get();

  /**
   * Set by fillStatus to the largest unavailable duration, in milliseconds, among devices with
   * online content, and cleared by reset.
   */
  private static final Gauge catchUpDueMetric =
      new Gauge(
          "/health_manager/catchup_longest_due",
          Unit.MILLISECONDS,
          "For how long is the device with the longest catch-up period due");

  @Override
  public String getName() {
    return checkName;
  }

  @Override
  public void fillStatus(
      final Collection devices,
      final Collection services,
      final HealthManagerStatus.Builder healthManagerStatusBuilder) {
    // Both lists start as the immutable empty list and are replaced by an ArrayList on the first
    // add; the isEmpty guards below are what keep add from being called on the immutable list.
    Collection devicesWithDueCatchUps = Collections.emptyList();
    Collection devicesWithCatchUps = Collections.emptyList();
    long longestDue = 0L;

    for (DeviceView deviceView : (Collection<DeviceView>) devices) {
      Collection contentTypes = deviceView.getOnlineContentTypes();
      // Devices without online content types take no part in the metric or in either list.
      if (contentTypes.isEmpty()) continue;

      long unavailableMs = deviceView.getMaxUnavailableDurationMs();
      // A device reaching here is expected to have been unavailable for a positive time; with
      // assertions enabled, a zero or negative value fails with the device view as the message.
      assert unavailableMs > 0 : deviceView;
      longestDue = Math.max(longestDue, unavailableMs);

      // Content types covered by a catch-up task of the matching type are removed, so what remains
      // is content still due.
      if (deviceView.hasTask(TaskType.CATCH_UP_DATA_DEVICE)) {
        contentTypes.remove(ContentType.DATA_DEVICE);
      }
      if (deviceView.hasTask(TaskType.CATCH_UP_METADATA_DEVICE)) {
        contentTypes.remove(ContentType.METADATA_DEVICE);
      }

      // If every online content type is covered by a task, the device counts as waiting, otherwise
      // as due; a device with DATA_DEVICE and METADATA_DEVICE online but only a
      // CATCH_UP_DATA_DEVICE task is due.
      if (contentTypes.isEmpty()) {
        if (devicesWithCatchUps.isEmpty()) devicesWithCatchUps = new ArrayList<>();
        devicesWithCatchUps.add(deviceView.getDeviceId());
      } else {
        if (devicesWithDueCatchUps.isEmpty()) devicesWithDueCatchUps = new ArrayList<>();
        devicesWithDueCatchUps.add(deviceView.getDeviceId());
      }
    }

    catchUpDueMetric.set(longestDue);
    // The milliseconds are divided by 1000 before formatting, so 90,500 ms is formatted as 90
    // seconds; the same longest value goes into both reasons, including devices already being
    // caught up.
    String longestDueFormatted = UnitFormatter.formatLongDuration(longestDue / 1000);

    // Only the due count is a status field; waiting devices appear only in the reason text.
    healthManagerStatusBuilder.setDevicesWithCatchupDue(devicesWithDueCatchUps.size());
    if (!devicesWithCatchUps.isEmpty()) {
      healthManagerStatusBuilder.addSystemHealthReason(
          String.format(waitingMessageFormat, longestDueFormatted, devicesWithCatchUps));
    }
    if (!devicesWithDueCatchUps.isEmpty()) {
      healthManagerStatusBuilder.addSystemHealthReason(
          String.format(dueMessageFormat, longestDueFormatted, devicesWithDueCatchUps));
    }
  }

  /**
   * Both formats take the formatted longest period and then the device ID list as printed by its
   * toString.
   */
  private static final String waitingMessageFormat =
      "Devices are being updated by a CATCH-UP task (longest period %s). Please wait "
          + "for it to finish. %s";
  private static final String dueMessageFormat =
      "Devices require a CATCH-UP task (longest period %s). Please schedule one. %s";

  @Override
  public HealthDecision evaluate(
      final long instant,
      final SystemState systemState,
      final DeviceGroupHealth deviceGroupHealth,
      final HealthManagerConfig healthManagerConfig) {
    if (!healthManagerConfig.getCatchupPolicy().getEnable()) {
      log("--> Skipped: Disabled");
      return null;
    }

    Collection healthActionSuggestions = new ArrayList();
    for (Service service : systemState.getServices()) {
      // Per service, maps device ID to the content types still due and tracks the smallest
      // earliest-available timestamp among those devices.
      Map contentByDevice = new HashMap();
      long lowestDueTime = Long.MAX_VALUE;

      for (DeviceView device : service.getDevices()) {
        Collection contentTypes = device.getOnlineContentTypes();
        if (contentTypes.isEmpty()) {
          continue;
        }

        if (device.hasTask(TaskType.CATCH_UP_DATA_DEVICE)) {
          contentTypes.remove(ContentType.DATA_DEVICE);
        }
        if (device.hasTask(TaskType.CATCH_UP_METADATA_DEVICE)) {
          contentTypes.remove(ContentType.METADATA_DEVICE);
        }
        if (contentTypes.isEmpty()) {
          continue;
        }

        // EnumSet.copyOf throws on an empty collection that is not an EnumSet; the emptiness check
        // above guarantees at least one element here, and this copy is what addTasksForService
        // tests for size and membership.
        contentByDevice.put(device.getDeviceId(), EnumSet.copyOf(contentTypes));
        // Only the remaining due types are passed; for example, devices returning 1,000 and 5,000
        // give a downtime begin of 1,000 for every task of this service.
        lowestDueTime = Math.min(lowestDueTime, device.getEarliestContentAvailableMs(contentTypes));
      }

      // A service with no due device produces no actions, and that is the only case in which
      // lowestDueTime is still Long.MAX_VALUE, so the unset value is never passed on.
      if (!contentByDevice.isEmpty()) {
        addTasksForService(contentByDevice, lowestDueTime, service, healthActionSuggestions);
      }
    }

    if (healthActionSuggestions.isEmpty()) {
      log("--> Skipped: No new catch up tasks required");
      return null;
    }

    // Actions from all services are combined into one decision under this check's name.
    HealthDecision decision =
        new HealthDecision(
            checkName,
            (HealthAction[])
                healthActionSuggestions.toArray(new HealthAction[healthActionSuggestions.size()]));
    log("--> Decision: " + decision);
    return decision;
  }

  @Override
  public void updateFromTasks(final StorageDeviceState deviceView) {
    updateDataDeviceCatchUp(deviceView);
    updateMetadataDeviceCatchUp(deviceView);
  }

  /**
   * Only a FINISHED task changes state; a missing task, a task in any other state, or a device
   * without DATA_DEVICE content leaves everything untouched.
   */
  private void updateDataDeviceCatchUp(StorageDeviceState deviceView) {
    // The lookup type is CATCH_UP_DATA_DEVICE, the same type evaluate and fillStatus check.
    TaskRecord catchUpTask = deviceView.getTask(TaskType.CATCH_UP_DATA_DEVICE);
    if (catchUpTask == null) {
      return;
    }

    if (catchUpTask.getTaskState() != TaskState.State.FINISHED) {
      return;
    }

    DeviceContentState content = deviceView.getContent(ContentType.DATA_DEVICE);
    if (content == null) {
      return;
    }
    content.markContentAvailable(catchUpTask.getEndTimestampMs());
  }

  /**
   * Same steps as updateDataDeviceCatchUp, applied to CATCH_UP_METADATA_DEVICE tasks and
   * METADATA_DEVICE content.
   */
  private void updateMetadataDeviceCatchUp(StorageDeviceState deviceView) {
    TaskRecord catchUpTask = deviceView.getTask(TaskType.CATCH_UP_METADATA_DEVICE);
    if (catchUpTask == null) {
      return;
    }

    if (catchUpTask.getTaskState() != TaskState.State.FINISHED) {
      return;
    }

    DeviceContentState content = deviceView.getContent(ContentType.METADATA_DEVICE);
    if (content == null) {
      return;
    }
    content.markContentAvailable(catchUpTask.getEndTimestampMs());
  }

  /**
   * Splits one service's due devices into groups and appends at most three actions to
   * taskSuggestions, all with lowestDueTime as the downtime begin.
   */
  private void addTasksForService(
      final Map contentByDevice,
      final long lowestDueTime,
      final Service service,
      final Collection taskSuggestions) {
    Collection dataDeviceOnly = new ArrayList();
    Collection metadataDeviceOnly = new ArrayList();
    Collection mixed = new ArrayList();

    for (Entry devices : (Set<Entry>) contentByDevice.entrySet()) {
      assert !((EnumSet) devices.getValue()).isEmpty();
      // More than one due type puts a device in mixed; a single DATA_DEVICE type goes to
      // dataDeviceOnly only for a STORAGE_SERVICE; a single METADATA_DEVICE type goes to
      // metadataDeviceOnly for any service type.
      if (((EnumSet) devices.getValue()).size() > 1) {
        mixed.add(devices.getKey());
      } else if (((EnumSet) devices.getValue()).contains(ContentType.DATA_DEVICE)
          && service.getServiceType() == ServiceType.STORAGE_SERVICE) {
        dataDeviceOnly.add(devices.getKey());
      } else if (((EnumSet) devices.getValue()).contains(ContentType.METADATA_DEVICE)) {
        metadataDeviceOnly.add(devices.getKey());
      }
    }

    // One builder is reused for all actions, so each action sets its own type and calls
    // clearRestrictToDevices before adding its group; otherwise device IDs from an earlier action
    // would carry into the next build.
    TaskDescriptor.Builder taskBuilder =
        TaskDescriptor.newBuilder()
            .setTaskPriority(taskPriority)
            .setCatchUpSettings(
                CatchUpSettings.newBuilder()
                    .setDowntimeBeginTimestampMs(lowestDueTime));

    // The mixed group becomes a CATCH_UP task only when the service is not a STORAGE_SERVICE.
    if (!mixed.isEmpty()
        && service.getServiceType() != ServiceType.STORAGE_SERVICE) {
      taskSuggestions.add(
          new HealthAction(
              taskBuilder
                  .setTaskType(TaskType.CATCH_UP)
                  .clearRestrictToDevices()
                  .addAllRestrictToDevices(mixed)
                  .build(),
              String.format(
                  "CATCH_UP %d devices of service %s; unavailable since %s",
                  mixed.size(), service.getUuid(),
                  IsoTimestamp.getIsoTimestampWithSeconds(lowestDueTime))));
    }

    if (!dataDeviceOnly.isEmpty()) {
      taskSuggestions.add(
          new HealthAction(
              taskBuilder
                  .setTaskType(TaskType.CATCH_UP_DATA)
                  .clearRestrictToDevices()
                  .addAllRestrictToDevices(dataDeviceOnly)
                  .build(),
              String.format(
                  "CATCH UP %d data devices of service %s; unavailable since %s",
                  dataDeviceOnly.size(), service.getUuid(),
                  IsoTimestamp.getIsoTimestampWithSeconds(lowestDueTime))));
    }

    if (!metadataDeviceOnly.isEmpty()) {
      taskSuggestions.add(
          new HealthAction(
              taskBuilder
                  .setTaskType(TaskType.CATCH_UP_METADATA)
                  .clearRestrictToDevices()
                  .addAllRestrictToDevices(metadataDeviceOnly)
                  .build(),
              String.format(
                  "CATCH UP %d metadata devices of service %s; unavailable since %s",
                  metadataDeviceOnly.size(), service.getUuid(),
                  IsoTimestamp.getIsoTimestampWithSeconds(lowestDueTime))));
    }
  }

  @Override
  public void reset() {
    // Clears the gauge so the value from the last fillStatus is no longer reported.
    catchUpDueMetric.clear();
  }
}
