/*
 * Schedules tiering-only ENFORCE_FILE_PLACEMENT tasks for volumes whose last tiering run is older
 * than the tiering policy's interval. evaluate validates the policy and the interval, then
 * findTieringTasks filters the volumes and combines all due ones into one action with tieringOnly
 * set. Tiering and full placement share the ENFORCE_VOLUME_FILE_PLACEMENT task record and are told
 * apart by the tieringOnly flag. A full placement run within the interval also postpones tiering.
 * The due count feeds fillStatus, and updateVolume records the end time of finished tiering-only
 * tasks.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.TieringPolicy;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus.Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EnforcePlacementSettings;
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
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TieringTask extends HealthCheck {
    private static final String taskName = "Tiering";

    private final TaskSkipChecker scheduler;
    final int priority = HealthAction.tieringPriority.get();
    private int volumesWithTieringDue;

    public TieringTask() {
        // Uses the same task type as full placement, because tiering runs as
        // ENFORCE_VOLUME_FILE_PLACEMENT with tieringOnly set.
        scheduler = new TaskSkipChecker(MAINTENANCEDATAMODEL.TaskType.ENFORCE_VOLUME_FILE_PLACEMENT, priority)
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
        status.setVolumesWithTieringDue(volumesWithTieringDue);
    }

    @Override
    public HealthDecision evaluate(
            long now, SystemState state, DeviceGroupHealth dgHealth,
            GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig hmConfig) {
        final GLOBALCONFIGURATION.SystemConfiguration.TieringPolicy tieringPolicy = hmConfig.getTieringPolicy();
        if (!tieringPolicy.getEnable()) {
            log( "--> Skipped: Disabled");
            volumesWithTieringDue = 0;
            return null;
        }

        // Multiplies as long; an interval of 0 s gives 0 ms and is rejected below.
        final long interval = tieringPolicy.getIntervalS() * 1000L;
        if (interval <= 0) {
            log("--> Skipped: Invalid interval of " + tieringPolicy.getIntervalS() + "s");
            volumesWithTieringDue = 0;
            return null;
        }

        final HealthDecision taskList = findTieringTasks(now, interval, state);
        if (taskList == null) {
            log("--> Skipped: No periodic tiering tasks required");
            return null;
        }
        log("--> Decision: " + taskList);
        return taskList;
    }

    HealthDecision findTieringTasks(
            long now, long interval, SystemState state) {
        final List<String> candidates = new ArrayList<>();
        scheduler.setCurrentTime(now);
        for (AbstractVolume volume : state.getVolumes()) {
            if (volume.hasErasureRequestTimestamp()) {
                continue;
            }

            // Volumes that are empty, or that do not enforce quota, are never tiering candidates.
            if (volume.isEmpty()) {
                continue;
            }

            if (!volume.isQuotaEnforced()) {
                continue;
            }

            // Skip volumes created within the last interval
            if (volume.getCreationTimestampMs() + interval >= now) {
                continue;
            }

            // For example, with an interval of 3,600,000 ms and a last run at 1,000,000, the
            // volume is due only once now exceeds 4,600,000.
            final long lastTieringRun = Math.max(volume.getLastTieringTaskMs(),
                    getLastTieringTimestamp(volume));
            if (lastTieringRun + interval >= now) {
                // not time yet
                continue;
            }

            // Skip volumes whose last enforce placement run is within the interval
            if (volume.getLastEnforcePlacementTaskMs() + interval >= now) {
                continue;
            }

            // A non-empty message from the skip checker means a task must not start for this
            // volume now, so it is logged and skipped.
            final String msg = volume.describeCheck(scheduler);
            if (!Strings.isNullOrEmpty(msg)) {
                log(msg);
                continue;
            }

            candidates.add(volume.getUuid());
        }

        // Also updated when nothing is due, so fillStatus then reports 0.
        volumesWithTieringDue = candidates.size();
        if (candidates.isEmpty()) {
            return null;
        }

        // setTieringOnly(true) makes getLastTieringTimestamp accept the resulting record, while
        // EnforcePlacementPeriodicTask ignores it.
        final MAINTENANCEDATAMODEL.TaskDescriptor task =
                MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                        .setTaskType(MAINTENANCEDATAMODEL.TaskType.ENFORCE_FILE_PLACEMENT)
                        .setTaskPriority(priority)
                        .addAllRestrictToVolumes(candidates)
                        .setEnforcePlacementSettings(MAINTENANCEDATAMODEL.EnforcePlacementSettings.newBuilder()
                                .setTieringOnly(true))
                        .build();
        return new HealthDecision(taskName, new HealthAction(task,
                "Time since last tiering ENFORCE_PLACEMENT exceeds " + UnitFormatter.formatShortDuration(interval)));
    }

    @Override
    public void updateVolume(VolumeUpdate volumeUpdate) {
        if (volumeUpdate.hasErasureRequestTimestamp()) {
            return;
        }
        long lastPlacementTs = getLastTieringTimestamp((AbstractVolume) volumeUpdate);
        if (lastPlacementTs > 0) {
            volumeUpdate.updateLastTieringTaskMs(lastPlacementTs);
        }
    }

    /**
     * Returns the end time of the volume's latest ENFORCE_VOLUME_FILE_PLACEMENT record only if
     * that record is tiering-only, is not flagged by TaskProgressInterpreter and was not canceled;
     * otherwise returns 0.
     */
    private long getLastTieringTimestamp(AbstractVolume task) {
        final TaskRecord lastEfpTask = task.getTask(MAINTENANCEDATAMODEL.TaskType.ENFORCE_VOLUME_FILE_PLACEMENT);
        if (lastEfpTask == null) {
            return 0;
        }
        if (!lastEfpTask.getEnforcePlacementSettings().getTieringOnly()) {
            return 0;
        }
        if (TaskProgressInterpreter.needsAttention(lastEfpTask)) {
            return 0;
        }
        if (lastEfpTask.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.CANCELED) {
            return 0;
        }
        return lastEfpTask.getEndTimestampMs();
    }
}
