/*
 * Finds devices whose non-directory contents have stayed deregistered past a grace period while
 * their last-seen service is reachable and was started long enough ago, and marks them for
 * regeneration. evaluate checks two enable switches and passes the configured durations to
 * planRegeneration. planRegeneration scans non-empty ONLINE or DRAIN devices, filters them through
 * isEligibleForRegeneration and the shared TaskSkipChecker, and splits them into devices that get
 * one REGENERATE_DEVICE task and DRAIN devices the checker rejected. Both kinds receive a device
 * action setting status REGENERATE with a DEFECTIVE health report. The decision is null when
 * neither kind has entries.
 */
package com.peldavik.healthmanager.tasks;

import static com.peldavik.util.UnitFormatter.formatShortDuration;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.DeviceHealth.DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.healthmanager.decisions.DeviceAction;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.mrc.scrub.TaskTypes;
import com.peldavik.systemstate.DeviceContentView;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.Service;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.health.capacity.DeviceGroupHealth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Initiates regenerate for deregistered devices. */
public class NotRegisteredDeviceRegenerateTask extends HealthCheck {

    /**
     * Grace period after a content's deregistration; defaults to 60 minutes.
     */
    private static final TimeConstant regenerateAfter =
            new TimeConstant("healthManager.unavailableDevicePolicy.regenerateAfter", 60L, TimeUnit.MINUTES);

    /**
     * How long before now the last-seen service must have started; defaults to 15 minutes.
     */
    private static final TimeConstant considerServicesAfter =
            new TimeConstant("healthManager.unavailableDevicePolicy.considerServicesAfter", 15L, TimeUnit.MINUTES);

    private static final BooleanConstant deregisteredDevicePolicyEnabled =
            new BooleanConstant("healthManager.deregisteredDevicePolicy.enable", true);

    private static final String TASK_NAME = "RegenerateNotRegisteredDevice";

    /**
     * Built over every type TaskTypes.relatedTypes returns for REGENERATE_DEVICE, at this task's
     * priority.
     */
    private final TaskSkipChecker regenerateTask;
    private final int taskPriority;

    public NotRegisteredDeviceRegenerateTask() {
        this.taskPriority = HealthAction.regenerateDeviceTaskPriority.get();
        regenerateTask =
                new TaskSkipChecker(TaskTypes.relatedTypes(TaskType.REGENERATE_DEVICE), taskPriority);
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public HealthDecision evaluate(long nowMillis, SystemState state, DeviceGroupHealth healthGroups,
            HealthManagerConfig policyConfig) {
        // Both the config flag and the constant must be true. If either is off, the task is
        // skipped.
        if (!policyConfig.getHandleDefectiveDevicesPolicy().getEnable() || !deregisteredDevicePolicyEnabled.get()) {
            log("--> Skipped: Disabled");
            return null;
        }

        HealthDecision regenerateDecision =
                planRegeneration(nowMillis, state, regenerateAfter.getInMs(), considerServicesAfter.getInMs());
        if (regenerateDecision == null) {
            return null;
        }

        log("--> Decision: " + regenerateDecision);
        return regenerateDecision;
    }

    /**
     * Thresholds arrive as parameters rather than being read from the constants here. The clock is
     * set first so presubmit messages are computed against this run's time.
     */
    HealthDecision planRegeneration(long nowMillis, SystemState state, long regenerateAfterMs,
            long considerServicesAfterMs) {
        regenerateTask.setCurrentTime(nowMillis);
        List<Long> unavailableDevices = new ArrayList<>();
        List<Long> drainingDevices = new ArrayList<>();

        // Only non-empty ONLINE or DRAIN devices whose contents are deregistered long enough
        for (DeviceView device : state.getDevices()) {
            if (device.isEmpty()) {
                continue;
            }
            if (device.getDeviceStatus() != Status.ONLINE && device.getDeviceStatus() != Status.DRAIN) {
                continue;
            }

            if (!isEligibleForRegeneration(device, nowMillis, regenerateAfterMs, considerServicesAfterMs)) {
                continue;
            }

            // A non-empty presubmit message keeps the device out of the task. DRAIN devices are
            // still collected for a status change, while ONLINE devices are only logged.
            String skipReason = device.getPresubmitMessage(regenerateTask);
            if (!Strings.isNullOrEmpty(skipReason)) {
                if (device.getDeviceStatus() == Status.DRAIN) {
                    drainingDevices.add(device.getDeviceId());
                } else {
                    assert device.getDeviceStatus() == Status.ONLINE;
                    log(skipReason);
                }
                continue;
            }

            unavailableDevices.add(device.getDeviceId());
        }

        // Starts as an immutable empty list. If any device qualifies, it is replaced by one task
        // covering all of them, not one task per device.
        Collection<HealthAction> healthActions = Collections.emptyList();
        Collection<DeviceAction> deviceActions = new ArrayList<>(unavailableDevices.size());
        if (!unavailableDevices.isEmpty()) {
            String reason =
                    "The device was not registered for longer than " + formatShortDuration(regenerateAfterMs);

            healthActions = Collections.singleton(new HealthAction(MAINTENANCEDATAMODEL.TaskDescriptor
                    .newBuilder().setTaskType(TaskType.REGENERATE_DEVICE).setTaskPriority(taskPriority)
                    .addAllRestrictToDevices(unavailableDevices).build(), reason));
            // Each device in the task also gets a device action to REGENERATE status, with a
            // DEFECTIVE report carrying the same reason.
            for (long deviceId : unavailableDevices) {
                deviceActions.add(new DeviceAction(deviceId, Status.REGENERATE, DeviceHealth
                        .newBuilder().setHealthStatus(DeviceHealthStatus.DEFECTIVE).setErrorReport(reason).build()));
            }
        } else {
            log("--> Skipped: No new regenerate task required to handle not registered devices");
        }

        if (!drainingDevices.isEmpty()) {
            // Rejected DRAIN devices get only the device action, with no task.
            String reason = "The device in DRAIN was not registered for longer than "
                    + formatShortDuration(regenerateAfterMs);
            for (long deviceId : drainingDevices) {
                deviceActions.add(new DeviceAction(deviceId, Status.REGENERATE, DeviceHealth
                        .newBuilder().setHealthStatus(DeviceHealthStatus.DEFECTIVE).setErrorReport(reason).build()));
            }
        } else {
            log("--> Skipped: No devices to set to REGENERATE mode");
        }

        if (healthActions.isEmpty() && deviceActions.isEmpty()) {
            return null;
        }

        return new HealthDecision(TASK_NAME, healthActions, deviceActions);
    }

    /** Returns true if all contents with registered service are deregistered for long enough */
    private boolean isEligibleForRegeneration(DeviceView device, long nowMillis, final long regenerateAfterMs,
            final long considerServicesAfterMs) {

        // Only non-DIR contents are counted and checked. The first content that fails any check
        // returns false, so true needs at least one such content and every one of them to pass. A
        // device with only DIR_DEVICE contents yields false.
        long contentsWithRegisteredService = 0L;
        for (DeviceContentView content : device.getContents()) {
            if (content.getContentType() == ContentType.DIR_DEVICE) {
                continue;
            }
            contentsWithRegisteredService++;

            // A reachable content means the device is still registered, so it is not eligible.
            if (content.isServiceReachable()) {
                return false;
            }

            ByteString lastSeenServiceUuid = content.getServiceUuidBytes();
            // Without a recorded service UUID there is no last seen service to check, so the device
            // is not treated as deregistered.
            if (lastSeenServiceUuid.isEmpty()) {
                return false;
            }

            Service service = content.getService();
            if (service == null) {
                log("--> Skipped: deregistered device " + device.getDeviceId()
                        + " because there is no last seen service uuid");
                return false;
            }

            // Only a reachable last-seen service allows regeneration. An unreachable one leaves
            // the device as it is.
            if (!service.isReachable()) {
                log("--> Skipped: deregistered device " + device.getDeviceId() + ", because last seen service "
                        + service.getUuid() + " is also unavailable ");
                return false;
            }

            if (!isServiceDownLongEnough(service, nowMillis, considerServicesAfterMs)) {
                log("--> Skipped: deregistered device " + device.getDeviceId() + ", because service "
                        + service.getUuid() + " has been restarted recently");
                return false;
            }

            // A zero timestamp is rejected here with its own log line; hasGracePeriodElapsed would
            // also return false for it.
            if (content.getDeregisteredAtMs() == 0L) {
                log("--> Skipped: device " + device.getDeviceId() + " does not have a deregistered-at timestamp");
                return false;
            }

            if (!hasGracePeriodElapsed(content, nowMillis, regenerateAfterMs)) {
                log("--> Skipped: device " + device.getDeviceId()
                        + " is still in grace period, will regenerate soon");
                return false;
            }
        }
        return contentsWithRegisteredService > 0L;
    }

    /**
     * True only when a start time exists and is more than pollAfterMs before now. For example,
     * with a start at 1,000,000 ms and 900,000 ms (15 minutes), this passes only once now exceeds
     * 1,900,000.
     */
    private static boolean isServiceDownLongEnough(Service service, long nowMillis, final long pollAfterMs) {
        if (service.getStartedAtMs() == 0L) {
            return false;
        }
        return service.getStartedAtMs() + pollAfterMs < nowMillis;
    }

    /**
     * The comparison is strict. With 3,600,000 ms and deregistration at 5,000,000, now must exceed
     * 8,600,000, so exactly 8,600,000 is still inside the grace period. Non-positive timestamps
     * never pass.
     */
    private static boolean hasGracePeriodElapsed(DeviceContentView content, long nowMillis,
            final long regenerateAfterMs) {
        if (content.getDeregisteredAtMs() <= 0L) {
            return false;
        }

        return content.getDeregisteredAtMs() + regenerateAfterMs < nowMillis;
    }
}
