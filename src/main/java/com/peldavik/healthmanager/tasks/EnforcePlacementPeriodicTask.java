/*
 * Schedules a full ENFORCE_PLACEMENT task for each volume whose last full, non-tiering placement
 * run is more than the configured interval ago. evaluate reads the enforce placement policy,
 * converts its interval from seconds to milliseconds and passes it to findPeriodicTasks.
 * findPeriodicTasks filters the volumes and bundles every due one into a single action. The number
 * of due volumes is kept for fillStatus, and updateVolume stores the end time of the volume's
 * latest completed full placement task so that later runs see it.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.EnforcePlacementPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus.Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.maintenance.progress.TaskProgressInterpreter;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.systemstate.VolumeUpdate;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.mrc.scrub.TaskTypes;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EnforcePlacementPeriodicTask extends HealthCheck {
    private final static String taskName = "EnforcePlacementPeriodic";
    private final TaskSkipChecker scheduler;
    private final int priority = HealthAction.periodicEnforcePlacementPriority.get();
    private int volumesWithEnforcePlacementDue;

    public EnforcePlacementPeriodicTask() {
        // Checks against the volume-level task type that TaskTypes.toVolumeTaskType derives from
        // ENFORCE_PLACEMENT.
        scheduler = new TaskSkipChecker(TaskTypes.toVolumeTaskType(MAINTENANCEDATAMODEL.TaskType.ENFORCE_PLACEMENT),
                priority)
                .withDefaultFailedWindow();
    }

    @Override
    public String getName() {
        return taskName;
    }

    @Override
    public void fillStatus(
            Collection dgs, Collection dgHealth,
            HEALTHMANAGER.HealthManagerStatus.Builder status) {
        status.setVolumesWithEnforcePlacementDue(volumesWithEnforcePlacementDue);
    }

    @Override
    public HealthDecision evaluate(
            long now, SystemState state,
            DeviceGroupHealth dgHealth, GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig hmConfig) {
        final GLOBALCONFIGURATION.SystemConfiguration.EnforcePlacementPolicy enforcePlacementPolicy =
                hmConfig.getEnforcePlacementPolicy();
        if (!enforcePlacementPolicy.getEnable()) {
            log( "--> Skipped: Disabled");
            volumesWithEnforcePlacementDue = 0;
            return null;
        }

        // Multiplies as long, so for example 86,400 s becomes 86,400,000 ms without int overflow;
        // zero or negative results are rejected below.
        final long interval = enforcePlacementPolicy.getIntervalS() * 1000L;
        if (interval <= 0) {
            log("--> Skipped: Invalid interval of "
                    + enforcePlacementPolicy.getIntervalS() + "s");
            volumesWithEnforcePlacementDue = 0;
            return null;
        }

        final HealthDecision taskList = findPeriodicTasks(now, interval, state);
        if (taskList == null) {
            log("--> Skipped: No periodic enforce placement tasks required");
            return null;
        }
        log("--> Decision: " + taskList);
        return taskList;
    }

    HealthDecision findPeriodicTasks(
            long now, long interval, SystemState state) {
        final List<String> candidates = new ArrayList<>();
        scheduler.setCurrentTime(now);
        for (AbstractVolume volume : state.getVolumes()) {
            if (volume.hasErasureRequestTimestamp()) {
                continue;
            }

            // Skip volumes created within the last interval
            if (volume.getCreationTimestampMs() + interval >= now) {
                continue;
            }

            // Takes the later of the stored time and the latest usable task end. With no run at
            // all this is 0, but the creation check above already requires the volume to be older
            // than one interval.
            final long lastEnforcePlacementRun = Math.max(volume.getLastEnforcePlacementTaskMs(),
                    getLastEnforcePlacementTimestamp(volume));
            final long nextRun = lastEnforcePlacementRun + interval;
            if (nextRun >= now) {
                // not time yet
                continue;
            }

            // A non-empty message from the skip checker means a task must not start for this
            // volume now.
            final String msg = volume.describeCheck(scheduler);
            if (!Strings.isNullOrEmpty(msg)) {
                log(msg);
                continue;
            }

            candidates.add(volume.getUuid());
        }

        // Also updated when nothing is due, so fillStatus then reports 0.
        volumesWithEnforcePlacementDue = candidates.size();
        if (candidates.isEmpty()) {
            return null;
        }

        // All due volumes go into one descriptor. The timestamps that decide due-ness come from
        // ENFORCE_VOLUME_FILE_PLACEMENT records.
        final MAINTENANCEDATAMODEL.TaskDescriptor task =
                MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                        .setTaskType(MAINTENANCEDATAMODEL.TaskType.ENFORCE_PLACEMENT)
                        .setTaskPriority(priority)
                        .addAllRestrictToVolumes(candidates)
                        .build();
        return new HealthDecision(taskName, new HealthAction(task,
                "Time since last ENFORCE_PLACEMENT exceeds " + UnitFormatter.formatShortDuration(interval)));
    }

    @Override
    public void updateVolume(VolumeUpdate volumeUpdate) {
        if (volumeUpdate.hasErasureRequestTimestamp()) {
            return;
        }
        long lastPlacementTs = getLastEnforcePlacementTimestamp((AbstractVolume) volumeUpdate);
        if (lastPlacementTs > 0) {
            volumeUpdate.updateLastEnforcePlacementTaskMs(lastPlacementTs);
        }
    }

    /**
     * Returns 0 if there is no task, or if the task is tiering-only (TieringTask tracks those),
     * needs attention, or was canceled; otherwise returns the task's end time.
     */
    private long getLastEnforcePlacementTimestamp(AbstractVolume volume) {
        final TaskRecord task = volume.getTask(MAINTENANCEDATAMODEL.TaskType.ENFORCE_VOLUME_FILE_PLACEMENT);
        if (task == null) {
            return 0;
        }
        if (task.getEnforcePlacementSettings().getTieringOnly()) {
            return 0;
        }
        if (TaskProgressInterpreter.needsAttention(task)) {
            return 0;
        }
        if (task.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.CANCELED) {
            return 0;
        }
        return task.getEndTimestampMs();
    }
}
