/*
 * Falls back to draining devices whose regeneration task failed: it finds mounted, non-empty
 * devices in REGENERATE or DRAIN whose REGENERATE_DEVICE task needs attention. It then sets the
 * non-DRAIN ones to DRAIN and plans one DRAIN_DEVICE task over all of them. evaluate checks the
 * enable flag of the defective-device policy, then calls planDrainAfterFailure. That method also
 * tracks the latest end time of the failed regenerate tasks, and holds back the drain task until
 * DOUBLE_FAILURE_DELAY has passed, sending only the status changes in the meantime.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.constants.TimeConstant;
import com.peldavik.healthmanager.decisions.DeviceAction;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.maintenance.progress.TaskProgressInterpreter;
import com.peldavik.mrc.scrub.TaskTypes;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.MountState;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HandleDefectiveDevicesPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EnforcePlacementSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.systemstate.DefectTracker;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskSkipChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

public class HandleDoubleDeviceFailuresCheck extends HealthCheck {

    private static final String TYPE_NAME = "HandleDoubleDeviceFailures";

    /**
     * Package-visible; defaults to 2 minutes after the latest failed regeneration ends before a
     * drain task may be planned.
     */
    final static TimeConstant DOUBLE_FAILURE_DELAY = new TimeConstant(
            "healthManager.doubleDeviceFailureTaskStartDelay", 2,
            TimeUnit.MINUTES);

    /* Drain and regenerate task types; devices with such a task are skipped */
    private final static Collection drainAndRegenTypes = EnumSet
            .noneOf(MAINTENANCEDATAMODEL.TaskType.class);
    static {
        // Filled once at class load with every type related to drain or regenerate, so a device
        // with any such task is not handled again.
        drainAndRegenTypes
                .addAll(TaskTypes.relatedTypes(MAINTENANCEDATAMODEL.TaskType.DRAIN_DEVICE));
        drainAndRegenTypes.addAll(
                TaskTypes.relatedTypes(MAINTENANCEDATAMODEL.TaskType.REGENERATE_DEVICE));
    }

    private final DefectTracker deviceHealthSource;

    /* Filtered for DRAIN_DEVICE tasks */
    private final TaskSkipChecker recentTasks;

    private final int taskPriority;

    public HandleDoubleDeviceFailuresCheck(DefectTracker defectTracker) {
        this.deviceHealthSource = defectTracker;
        taskPriority = HealthAction.DEVICE_TASK_PRIORITY.get();

        // Unlike the defective-device check, this checker covers DRAIN_DEVICE-related types, the
        // kind of task this check creates.
        recentTasks = new TaskSkipChecker(
                TaskTypes.relatedTypes(MAINTENANCEDATAMODEL.TaskType.DRAIN_DEVICE), taskPriority)
                        .withDefaultRules();
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state,
                                   DeviceGroupHealth capacityResult,
                                   GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config) {

        GLOBALCONFIGURATION.SystemConfiguration.HandleDefectiveDevicesPolicy policy = config
                .getHandleDefectiveDevicesPolicy();
        // Shares the enable flag of the defective-device policy; no task limit from that policy
        // applies here.
        if (!policy.getEnable()) {
            log("--> " + "Skipped: Disabled");
            return null;
        }

        HealthDecision decision = planDrainAfterFailure(now, state);
        if (decision == null) {
            log("--> " + "Skipped: " + "No double device failures to handle right now");
            return null;
        }

        log("--> " + "Decision: " + decision);
        return decision;
    }

    HealthDecision planDrainAfterFailure(long now, SystemState state) {
        // Must come before the presubmit checks inside the device loop.
        recentTasks.setCurrentTime(now);

        Collection deviceActions = new ArrayList();
        /* Bulk request */
        Collection deviceIds = new ArrayList();

        /*
         * Track latest end time of regenerate tasks to enforce a delay for
         * follow-up tasks
         */
        long latestRegenEnd = 0;

        // A device must pass these filters in order: REGENERATE or DRAIN status, non-empty,
        // mounted, no drain or regenerate task present, and a failed regenerate record.
        for (DeviceView device : state.getDevices()) {
            /*
             * We are interested in devices that seem to be causing troubles.
             */
            if (device.getDeviceStatus() != DIRDATAMODEL.StorageDevice.Status.REGENERATE
                    && device.getDeviceStatus() != DIRDATAMODEL.StorageDevice.Status.DRAIN) {
                continue;
            }
            if (device.isEmpty()) {
                continue;
            }
            if (device.getMountState() != DIRDATAMODEL.StorageDevice.MountState.MOUNTED) {
                continue; // Only mounted devices
            }
            if (device.hasAnyTask(drainAndRegenTypes)) {
                continue; // Task running, don't start another task to handle
                          // a failure
            }
            TaskRecord task = device
                    .getTask(MAINTENANCEDATAMODEL.TaskType.REGENERATE_DEVICE);

            if (task == null
                    || !TaskProgressInterpreter.needsAttention(task)) {
                /* No failures observed */
                continue;
            }
            // Updated before the usability and presubmit checks, so a failed device skipped later
            // still pushes back the drain task for the others.
            latestRegenEnd = Math.max(latestRegenEnd, task.getEndTimestampMs());

            // A device is skipped only when neither its data content nor its metadata content is
            // usable.
            if (!device.isContentUsable(
                    DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE)
                    && !device.isContentUsable(
                            DIRDATAMODEL.DeviceContent.ContentType.METADATA_DEVICE)) {
                continue;
            }

            String reason = device.getPresubmitMessage(recentTasks);
            if (!Strings.isNullOrEmpty(reason)) {
                log(reason);
                continue;
            }

            // A REGENERATE device is switched to DRAIN with its current health attached. A device
            // already in DRAIN is kept only if it still has files other than lost ones, and a
            // REGENERATE device is kept even then.
            if (device
                    .getDeviceStatus() != DIRDATAMODEL.StorageDevice.Status.DRAIN) {
                deviceActions.add(new DeviceAction(device.getDeviceId(),
                        DIRDATAMODEL.StorageDevice.Status.DRAIN,
                        deviceHealthSource.getDeviceHealth(device.getDeviceId()),
                        "Regenerate failed, trying to drain the device instead"));
            } else {
                /* Only references to lost files left */
                if (device.hasOnlyFailedFiles()) {
                    continue;
                }
            }

            deviceIds.add(device.getDeviceId());
        }

        if (deviceIds.isEmpty()) {
            return null;
        }

        // With the latest failed regeneration ending at T, the drain task is built only once now
        // exceeds T + 120000 ms by default. Until then only status changes are sent, the device
        // ids are dropped, and every call rescans all devices.
        if (latestRegenEnd + DOUBLE_FAILURE_DELAY.getInMs() < now) {
            HealthAction drainTask = new HealthAction(MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                    .setTaskType(MAINTENANCEDATAMODEL.TaskType.DRAIN_DEVICE)
                    .setTaskPriority(taskPriority).addAllRestrictToDevices(deviceIds)
                    .setEnforcePlacementSettings(
                            MAINTENANCEDATAMODEL.EnforcePlacementSettings.newBuilder()
                                    .setSkipDeleteForDrainModeDevices(true))
                    .build(),
                    String.format(
                            "Regenerate task for %d devices failed, trying to drain instead",
                            deviceIds.size()));
            if (deviceActions.isEmpty()) {
                return new HealthDecision(TYPE_NAME, drainTask);
            } else {
                return new HealthDecision(TYPE_NAME, drainTask, deviceActions);
            }
        } else if (!deviceActions.isEmpty()) {
            /* Send the status changes without the drain task */
            return new HealthDecision(TYPE_NAME, deviceActions);
        }
        // Reached when the delay has not passed and every selected device was already in DRAIN.
        return null;
    }
}
