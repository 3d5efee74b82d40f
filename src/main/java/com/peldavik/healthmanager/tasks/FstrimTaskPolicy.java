/*
 * Schedules an FSTRIM on at most one solid-state device per evaluation and takes that device
 * OFFLINE while it runs. Before selecting anything, evaluate checks four gates in order: the
 * enable flag, the maintenance window, a positive interval, and a HEALTHY system status. Each gate
 * that fails resets devicesDue to 0. selectDevice then filters devices down to candidates that are
 * past their interval. It declines to act if any device is catching up or any non-empty device
 * lacks usable content. Otherwise it sorts the candidates with DeviceTrimComparator and builds a
 * decision for the first one. The decision pairs an FSTRIM task limited to that device with an
 * OFFLINE DeviceAction.
 */
package com.peldavik.healthmanager.tasks;

import static com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status.OFFLINE;
import static com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType.FSTRIM;
import static com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType.FSTRIM_DEVICE;

import com.google.common.base.Strings;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus.SystemHealth;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.healthmanager.decisions.DeviceAction;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.health.maintenance.MaintenanceWindowEvaluator;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.HealthManagerState;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Schedules an FSTRIM task for a solid state device and puts the device OFFLINE for it.
 * The policy waits a configured interval after the last FSTRIM of a device before
 * another FSTRIM task can be scheduled for it.
 */
public class FstrimTaskPolicy extends HealthCheck {
    private static final String TASK_NAME = "FstrimPolicy";

    private final int priority;
    private final TaskSkipChecker skipChecker;
    /**
     * Supplies the current system health. A device is never taken offline unless that status is
     * HEALTHY.
     */
    private final HealthManagerState healthManagerState;
    /**
     * Count of devices that passed every per-device filter in the latest scan. fillStatus reports
     * it even when the run was then blocked by devices catching up or unavailable.
     */
    private int devicesDue;

    public FstrimTaskPolicy(HealthManagerState healthManagerState) {
        this.healthManagerState = healthManagerState;

        priority = HealthAction.FSTRIM_TASK_PRIORITY.get();

        skipChecker = new TaskSkipChecker(FSTRIM_DEVICE, priority).enableLastAttemptCheck();
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public void fillStatus(Collection deviceActions, Collection healthActions,
            HealthManagerStatus.Builder status) {
        status.setDevicesWithFstrimDue(devicesDue);
    }

    @Override
    public HealthDecision evaluate(long nowUtc, SystemState systemState, DeviceGroupHealth groupHealth,
                                   SystemConfiguration.HealthManagerConfig hmConfig) {
        SystemConfiguration.FstrimPolicy policy = hmConfig.getFstrimPolicy();

        if (!policy.getEnable()) {
            log("--> Skipped: Disabled");
            devicesDue = 0;
            return null;
        }

        if (policy.getRestrictToMaintenanceWindow()
                && MaintenanceWindowEvaluator.isDeferredUntilWindow(hmConfig)) {
            log("--> Skipped: FSTRIM tasks are not started outside the maintenance window");
            devicesDue = 0;
            return null;
        }

        // Converts seconds to milliseconds in long arithmetic. For example, 86400 s becomes
        // 86,400,000 ms. A zero or negative configured interval stops the policy.
        long interval = policy.getIntervalS() * 1000L;
        if (interval <= 0) {
            log("--> Skipped: Invalid interval of " + policy.getIntervalS() + "s");
            devicesDue = 0;
            return null;
        }

        SystemHealth systemHealth = healthManagerState.getHealthManagerStatus().getSystemHealth();
        if (systemHealth != SystemHealth.HEALTHY) {
            log("--> System not HEALTHY(" + systemHealth + "), putting device OFFLINE is too risky");
            devicesDue = 0;
            return null;
        }

        HealthDecision decision = selectDevice(nowUtc, systemState, interval);
        if (decision == null) {
            log("--> Skipped: No device can run FSTRIM right now");
            return null;
        }

        log("--> Decision: " + decision);
        return decision;
    }

    /**
     * Does not re-check the gates in evaluate, so callers must apply them first. The skip checker
     * is updated with the current time before the loop, because getPresubmitMessage depends on it.
     */
    HealthDecision selectDevice(long nowUtc, SystemState systemState, long interval) {
        skipChecker.setCurrentTime(nowUtc);

        List<DeviceView> devicesDue = new ArrayList<>();
        int skippedWrongTrimMethod = 0;
        int unavailable = 0;
        Collection<Long> catchingUp = new ArrayList<>();
        // The catching-up and unavailable tallies are taken before the disk-type filter, so they
        // count every device, including rotating disks.
        for (DeviceView device : systemState.getDevices()) {
            if (!device.getOnlineContentTypes().isEmpty()) {
                catchingUp.add(device.getDeviceId());
            }

            if (!device.isEmpty() && !device.isOnlineAllContentUsable()) {
                unavailable++;
            }

            StorageDevice.HardwareType hwType = device.getDetectedDiskType();
            // Only the two solid-state types continue past this switch. Any hardware type not
            // listed here throws IllegalArgumentException, so a new enum value must be added to
            // this switch.
            switch (hwType) {
                case ROTATING_DISK:
                case SHINGLED_DISK:
                case UNKNOWN:
                    continue;
                case SOLID_STATE_DISK:
                case SOLID_STATE_DISK_NVME:
                    break;
                default:
                    throw new IllegalArgumentException("Unknown disk type: " + hwType);
            }

            // Devices that trim by some other method are counted for the summary log line rather
            // than logged one by one.
            if (device.getTrimDeviceMethod()
                    != StorageDevice.TrimDeviceMethod.FSTRIM_TASK) {
                ++skippedWrongTrimMethod;
                continue;
            }

            if (device.isOnlyDirDevice()) {
                log("--> Skip device " + device.getDeviceId() + ": only Registry device type");
                continue;
            }

            if (device.isPrimaryDevice()) {
                log("--> Skip device " + device.getDeviceId() + ": is primary Registry");
                continue;
            }

            if (!device.hasUsableContent()) {
                log("--> Skip device " + device.getDeviceId() + ": not ONLINE and available");
                continue;
            }

            // The device is skipped while last trim plus interval is still at or after now. With a
            // last trim at 0 and an interval of 86,400,000, it is skipped at now = 86,400,000 (due
            // in 0) and becomes a candidate at 86,400,001.
            if (device.getLastFstrimMs() + interval >= nowUtc) {
                log("--> Skip device " + device.getDeviceId() + ": due in "
                        + UnitFormatter.formatShortDuration(device.getLastFstrimMs() + interval - nowUtc));
                continue;
            }

            String note = device.getPresubmitMessage(skipChecker);
            if (!Strings.isNullOrEmpty(note)) {
                log(note);
                continue;
            }

            // Restates the filters above, plus ONLINE status, as the invariant for every
            // candidate. It is evaluated only when assertions are enabled, and the failing device
            // is the message.
            assert device.getTrimDeviceMethod() == StorageDevice.TrimDeviceMethod.FSTRIM_TASK
                    && !device.isOnlyDirDevice()
                    && !device.isPrimaryDevice()
                    && device.hasUsableContent()
                    && device.getDeviceStatus() == Status.ONLINE
                    && device.getLastFstrimMs() + interval < nowUtc : device;

            devicesDue.add(device);
        }
        log("--> Skipped " + skippedWrongTrimMethod + " devices with trim method != FSTRIM_TASK");

        // Stored before the blocking checks below, so the reported count can be non-zero while no
        // decision is returned.
        this.devicesDue = devicesDue.size();

        if (devicesDue.isEmpty()) {
            return null;
        }

        // A single catching-up device anywhere blocks trimming on every device in this run.
        if (!catchingUp.isEmpty()) {
            log("--> Skipped: These devices need to catch up first: " + catchingUp);
            return null;
        }

        // Any non-empty device that is not fully usable also blocks every trim. Taking another
        // device offline is then refused.
        if (unavailable > 0) {
            log("--> Skipped: Some none-empty devices are currently unavailable");
            return null;
        }

        // Pick the best one
        devicesDue.sort(DEVICE_ORDER);

        DeviceView devToTrim = devicesDue.get(0);
        return buildDecision(devToTrim.getDeviceId(), interval);
    }

    /**
     * The task and the device action share the same message. The action takes the chosen device
     * OFFLINE, and the task restricts the FSTRIM to that device id.
     */
    private HealthDecision buildDecision(long devId, long interval) {
        TaskDescriptor task = TaskDescriptor.newBuilder()
                .setTaskType(FSTRIM)
                .addRestrictToDevices(devId)
                .setTaskPriority(priority)
                .build();
        String message = "Time since last Fstrim exceeds " + UnitFormatter.formatShortDuration(interval);
        DeviceAction action = new DeviceAction(devId, OFFLINE, message);
        HealthAction health = new HealthAction(task, message);

        return new HealthDecision(TASK_NAME, health, Collections.singletonList(action));
    }

    /**
     * A raw Comparator over DeviceView. Its order decides which candidate is trimmed, because only
     * the first element after sorting is used.
     */
    private static final Comparator DEVICE_ORDER = new DeviceTrimComparator();
}
