/*
 * Decides whether devices that still report ONLINE but have been unreachable longer than a
 * configured grace period should be regenerated. evaluate reads the regeneration policy, rejects a
 * disabled policy or a non-positive grace period, resolves the task limit and hands over to
 * buildTask. buildTask walks the system state's devices once, counting devices already in
 * unavailable statuses while collecting candidates whose non-directory content is all unreachable
 * and that the skip checker does not hold back. It caps the candidates at the limit minus those
 * unavailable devices and returns one regeneration task plus a status change to REGENERATE for
 * each chosen device, or null when nothing qualifies.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RegenerateUnavailableServicePolicy;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.systemstate.DeviceContentView;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.mrc.scrub.TaskTypes;
import com.peldavik.healthmanager.decisions.DeviceAction;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Detects unavailable devices that have to be regenerated.
 */
public class RegenerateUnavailableServiceRule extends HealthCheck {
    /**
     * Returned by getName and used as the name of every decision this rule produces.
     */
    private static final String TASK_NAME = "RegenerateUnavailableService";
    /**
     * Task limit used when the policy leaves its limit at zero or sets it negative.
     */
    private static final int DEFAULT_MAX_TASKS = 1;
    /** Devices in these statuses hold no available data. */
    private static final Set<Status> unavailableStatuses = Collections.unmodifiableSet(
            EnumSet.of(Status.DECOMMISSIONED, Status.OFFLINE, Status.REGENERATE));

    /**
     * Checks, per device, whether a regeneration-related task at this priority should hold the
     * device back; its clock is set at the start of each buildTask pass.
     */
    private final TaskSkipChecker regenerateTask;
    /**
     * Read once at construction, so later changes to the default priority do not reach an existing
     * rule.
     */
    private final int taskPriority;

    public RegenerateUnavailableServiceRule() {
        this.taskPriority = HealthAction.defaultTaskPriority.get();
        this.regenerateTask = new TaskSkipChecker(
                TaskTypes.relatedTypes(MAINTENANCEDATAMODEL.TaskType.REGENERATE_DEVICE),
                taskPriority);
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public HealthDecision evaluate(long now, SystemState systemState, DeviceGroupHealth dgHealth,
            GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig policy) {
        GLOBALCONFIGURATION.SystemConfiguration.RegenerateUnavailableServicePolicy regenerateUnavailablePolicy
                = policy.getRegenerateUnavailableServicePolicy();

        // A disabled policy produces no decision at all, before any device is inspected.
        if (!regenerateUnavailablePolicy.getEnable()) {
            log("--> Skipped: Disabled");
            return null;
        }

        // The policy value is in seconds and is turned into milliseconds to compare with the
        // device availability timestamps; for example 600 becomes 600000.
        long unavailableGracePeriodS = regenerateUnavailablePolicy.getUnavailableGracePeriodS() * 1000L;
        // A zero or negative period is rejected here rather than treated as no delay.
        if (unavailableGracePeriodS <= 0) {
            log("--> Skipped: Invalid unavailability grace period of "
                    + regenerateUnavailablePolicy.getUnavailableGracePeriodS() + "s");
            return null;
        }

        // For example a limit of 3 is kept, while 0 or -1 falls back to one task.
        int maxTasks = regenerateUnavailablePolicy.getLimitMaxTasks() > 0
                ? regenerateUnavailablePolicy.getLimitMaxTasks()
                : DEFAULT_MAX_TASKS;

        return buildTask(now, systemState, unavailableGracePeriodS, maxTasks);
    }

    HealthDecision buildTask(long now, SystemState systemState, long unavailableGracePeriodS, int maxTasks) {
        // Must happen before getPresubmitMessage is called for any device in this pass.
        regenerateTask.setCurrentTime(now);

        // Candidates are kept in the order the system state yields the devices, and that order
        // decides which ones survive the cap.
        List<Long> availableDeviceIds = new ArrayList<>();
        // Each device in an unavailable status lowers the number of new regenerations allowed,
        // whether or not it is a candidate.
        int unavailableDevices = 0;
        for (DeviceView devView : systemState.getDevices()) {
            if (devView.isEmpty()) {
                continue;
            }

            // Counted before the ONLINE filter, so devices already offline, decommissioned or
            // regenerating still use up the limit.
            if (unavailableStatuses.contains(devView.getDeviceStatus())) {
                unavailableDevices++;
            }
            // Only ONLINE devices for which isOnlyDirDevice is false can become candidates.
            if (devView.getDeviceStatus() != DIRDATAMODEL.StorageDevice.Status.ONLINE ||
                    devView.isOnlyDirDevice()) {
                continue;
            }

            if (isDeviceLongUnavailable(devView, now, unavailableGracePeriodS)) {
                // Stays true when the device has no content other than DIR_DEVICE entries, so such
                // a device still qualifies.
                boolean allContentInaccessible = true;
                // DIR_DEVICE content is ignored. The device is marked for regeneration only when all
                // content of any other type is unreachable.
                for (DeviceContentView dcView : devView.getContents()) {
                    if (dcView.getContentType() == DIRDATAMODEL.DeviceContent.ContentType.DIR_DEVICE) {
                        continue;
                    }
                    if (dcView.isServiceReachable()) {
                        allContentInaccessible = false;
                    }
                }
                if (allContentInaccessible) {
                    // A non-empty message from the skip checker is logged and drops this device
                    // from the candidates.
                    String skipReason = devView.getPresubmitMessage(this.regenerateTask);
                    if (!Strings.isNullOrEmpty(skipReason)) {
                        log(skipReason);
                        continue;
                    }

                    availableDeviceIds.add(devView.getDeviceId());
                }
            }
        }

        if (availableDeviceIds.isEmpty()) {
            log("--> Skipped: No unavailable device regenerate required");
            return null;
        }

        // Devices already unavailable reduce the budget; for example maxTasks 3 with one OFFLINE
        // device leaves 2, and with three or more unavailable devices nothing is scheduled.
        final int maxRegenerateTasksLimit = maxTasks - unavailableDevices;
        if (maxRegenerateTasksLimit <= 0) {
            log("--> Skipped: Too many devices already inaccessible");
            return null;
        }

        Collection<Long> devices;
        // For example with 4 candidates and a limit of 2, only the first two collected are kept.
        if (availableDeviceIds.size() > maxRegenerateTasksLimit) {
            devices = new ArrayList<>(maxRegenerateTasksLimit);
            for (int i = 0; i < maxRegenerateTasksLimit; i++) {
                devices.add(availableDeviceIds.get(i));
            }
        } else {
            devices = availableDeviceIds;
        }

        // The same text describes the task and each device status change.
        String decisionDescription = "The device was unavailable for longer than "
                + UnitFormatter.formatShortDuration(unavailableGracePeriodS);

        // A single task covers all chosen devices through its device restriction rather than one
        // task per device.
        HealthAction action = new HealthAction(MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL.TaskType.REGENERATE_DEVICE)
                .setTaskPriority(taskPriority)
                .addAllRestrictToDevices(devices)
                .build(), decisionDescription);

        // Each chosen device is also moved to REGENERATE status alongside the task.
        Collection<DeviceAction> deviceActions = new ArrayList<DeviceAction>(devices.size());
        for (final long deviceId : devices) {
            deviceActions.add(new DeviceAction(
                    deviceId, DIRDATAMODEL.StorageDevice.Status.REGENERATE, decisionDescription));
        }

        return new HealthDecision(TASK_NAME, action, deviceActions);
    }

    /**
     * A non-positive last-available time never qualifies. For example, last available at 1000000
     * ms with a 600000 ms grace period qualifies only once now exceeds 1600000.
     */
    private static boolean isDeviceLongUnavailable(DeviceView devView, long now,
            long unavailableGracePeriod) {
        return devView.getLastDeviceAvailableMs() > 0
                && devView.getLastDeviceAvailableMs() + unavailableGracePeriod < now;
    }
}
