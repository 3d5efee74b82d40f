/*
 * Schedules one bulk retention-cleanup task for volumes whose last cleanup is older than the
 * configured interval. evaluate checks the enable flag and the interval, then createTaskDecision
 * keeps non-erased volumes without an async replication source that have pending data and are
 * overdue. The last cleanup time is the later of the volume's stored value and the end of its
 * latest counted cleanup task. updateVolume copies counted task end times back into the stored
 * value, and the count of due volumes is kept for fillStatus.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.maintenance.progress.TaskProgressInterpreter;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.VolumeUpdate;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.util.UnitFormatter;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class RetentionCleanupPolicy extends HealthCheck {
    private static final String taskName = "RetentionCleanup";
    /**
     * Oldest stored cleanup time first; this order is used for the volume list in the emitted
     * task.
     */
    private static final Comparator cleanupOrder =
            new LastRetentionCleanupComparator();

    private final com.peldavik.systemstate.TaskSkipChecker task;
    private final int taskPriority = com.peldavik.healthmanager.decisions.HealthAction.retentionCleanupPriority.get();
    private int volumesNeedingCleanup;

    public RetentionCleanupPolicy() {
        // No canceled, failed or finished windows are added to this checker, unlike the reaccount
        // and scrub policies.
        this.task =
                new com.peldavik.systemstate.TaskSkipChecker(
                        MAINTENANCEDATAMODEL.TaskType.RETENTION_CLEANUP_VOLUME, taskPriority);
    }

    @Override
    public String getName() {
        return taskName;
    }

    @Override
    public void fillStatus(Collection globalPools, Collection groupHealths,
            HEALTHMANAGER.HealthManagerStatus.Builder status) {
        status.setVolumesWithRetentionCleanupDue(volumesNeedingCleanup);
    }

    @Override
    public com.peldavik.healthmanager.decisions.HealthDecision evaluate(long currentTime,
                                    com.peldavik.systemstate.SystemState systemState,
                                    DeviceGroupHealth deviceGroupHealth,
                                    GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config) {
        GLOBALCONFIGURATION.SystemConfiguration.RetentionCleanupPolicy retentionCleanupPolicy =
                config.getRetentionCleanupPolicy();
        if (!retentionCleanupPolicy.getEnable()) {
            log("--> Skipped: Disabled.");
            volumesNeedingCleanup = 0;
            return null;
        }

        // The interval is configured in seconds: 3600 s becomes 3,600,000 ms.
        long maxIntervalMs = retentionCleanupPolicy.getIntervalS() * 1000L;
        // A zero or negative interval is rejected, and the due count is cleared so fillStatus
        // reports nothing.
        if (maxIntervalMs <= 0) {
            log("--> Skipped: Invalid interval of " +
                    retentionCleanupPolicy.getIntervalS() + "s");
            volumesNeedingCleanup = 0;
            return null;
        }

        com.peldavik.healthmanager.decisions.HealthDecision decision =
                createTaskDecision(currentTime, systemState, maxIntervalMs);
        if (decision == null) {
            log("--> Skipped: No new retention cleanup tasks required");
        } else {
            log("--> Decision: " + decision);
        }
        return decision;
    }

    com.peldavik.healthmanager.decisions.HealthDecision createTaskDecision(long currentTime,
            com.peldavik.systemstate.SystemState systemState, long maxIntervalMs) {
        task.setCurrentTime(currentTime);

        // Shadows the field of the same name; the field takes this list's size after the loop.
        List<AbstractVolume> volumesNeedingCleanup = new ArrayList<>();
        for (AbstractVolume vol : systemState.getVolumes()) {
            if (!vol.hasErasureRequestTimestamp() &&
                    !vol.hasAsyncReplicationSource() &&
                    vol.hasPendingData()) {
                // Takes whichever is later, the stored cleanup time or the end of the latest
                // counted cleanup task, so a finished task counts even before updateVolume has
                // stored it.
                long lastCleanupEndMs = Math.max(
                        vol.getLastRetentionCleanupMs(), getLastCleanupEndMs(vol));
                // Not yet due when last end plus interval reaches now: last end 1,000,000 and
                // interval 3,600,000 is still skipped at 4,600,000 and becomes due at 4,600,001.
                if (lastCleanupEndMs + maxIntervalMs >= currentTime) {
                    continue;
                }

                // Overdue volumes are still held back when the task checker returns a non-empty
                // reason, which is logged.
                String reason = vol.describeCheck(task);
                if (!Strings.isNullOrEmpty(reason)) {
                    log(reason);
                } else {
                    volumesNeedingCleanup.add(vol);
                }
            }
        }
        // Counts only volumes that passed the checker, not every overdue one.
        this.volumesNeedingCleanup = volumesNeedingCleanup.size();

        if (volumesNeedingCleanup.isEmpty()) {
            return null;
        }

        // The comparator uses only the stored cleanup time, not the task end time used to judge
        // whether a volume is due.
        volumesNeedingCleanup.sort(cleanupOrder);

        String retentionCleanupReason = describeOverdue(maxIntervalMs);
        MAINTENANCEDATAMODEL.TaskDescriptor.Builder bulkTaskFor =
                MAINTENANCEDATAMODEL.TaskDescriptor
                        .newBuilder()
                        .setTaskType(MAINTENANCEDATAMODEL.TaskType.RETENTION_CLEANUP_VOLUMES)
                        .setTaskPriority(taskPriority);
        for (AbstractVolume vol : volumesNeedingCleanup) {
            bulkTaskFor.addRestrictToVolumes(vol.getUuid());
        }
        return new com.peldavik.healthmanager.decisions.HealthDecision(taskName,
                new com.peldavik.healthmanager.decisions.HealthAction(bulkTaskFor.build(), retentionCleanupReason));
    }

    /**
     * Stores the end time of the latest counted cleanup task on the volume; erased volumes and a
     * result of 0 leave the stored value alone.
     */
    @Override
    public void updateVolume(VolumeUpdate update) {
        if (update.hasErasureRequestTimestamp()) {
            return;
        }

        long lastCleanupEndMs = getLastCleanupEndMs(update);
        if (lastCleanupEndMs > 0) {
            update.updateLastRetentionCleanupMs(lastCleanupEndMs);
        }
    }

    /**
     * Returns 0 when there is no cleanup task or when the task needs attention or was canceled, so
     * such runs never make a volume look recently cleaned.
     */
    private long getLastCleanupEndMs(AbstractVolume vol) {
        TaskRecord cleanupTask = vol.getTask(
                MAINTENANCEDATAMODEL.TaskType.RETENTION_CLEANUP_VOLUME);
        if (cleanupTask == null) {
            return 0;
        } else if (TaskProgressInterpreter.needsAttention(cleanupTask) ||
                cleanupTask.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.CANCELED) {
            // Cleanups that need attention or were canceled do not count.
            return 0;
        } else {
            return cleanupTask.getEndTimestampMs();
        }
    }

    private static String describeOverdue(long interval) {
        return "Time since last retention cleanup exceeds " +
            UnitFormatter.formatShortDuration(interval);
    }
}
