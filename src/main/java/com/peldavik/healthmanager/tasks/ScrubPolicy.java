/*
 * Schedules one bulk scrub task for all non-erased volumes whose last scrub is older than the
 * configured interval. evaluate checks the enable flag and the interval, then createTaskDecision
 * judges each volume by the later of its stored last finished scrub time and the end of its latest
 * counting scrub task. Volumes held back by the task checker are logged and left out, and the rest
 * are listed least recently scrubbed first. updateVolume writes counting scrub end times back as
 * finished or successful times, and the count of due volumes is kept for fillStatus.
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

/**
 * Schedules scrub tasks for volumes whose last scrub is older than the
 * configured interval.
 */
public class ScrubPolicy extends HealthCheck {
    private static final String taskName = "Scrub";
    private static final Comparator scrubOrder =
            new LastScrubComparator();

    private final com.peldavik.systemstate.TaskSkipChecker task;
    private final int taskPriority = com.peldavik.healthmanager.decisions.HealthAction.scrubPriority.get();
    private int volumesDueForScrub;

    public ScrubPolicy() {
        // Scrub tasks that were recently canceled or failed are considered by this checker through
        // its default windows.
        this.task =
                new com.peldavik.systemstate.TaskSkipChecker(MAINTENANCEDATAMODEL.TaskType.SCRUB_VOLUME,
                        taskPriority)
                        .withDefaultCanceledWindow().withDefaultFailedWindow();
    }

    @Override
    public String getName() {
        return taskName;
    }

    @Override
    public void fillStatus(Collection globalPools, Collection groupHealths,
            HEALTHMANAGER.HealthManagerStatus.Builder status) {
        status.setVolumesWithScrubDue(this.volumesDueForScrub);
    }

    @Override
    public com.peldavik.healthmanager.decisions.HealthDecision evaluate(long currentTime,
                                    com.peldavik.systemstate.SystemState systemState,
                                    DeviceGroupHealth deviceGroupHealth,
                                    GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config) {
        GLOBALCONFIGURATION.SystemConfiguration.ScrubPolicy scrubPolicy = config.getScrubPolicy();
        if (!scrubPolicy.getEnable()) {
            log("--> Skipped: Disabled.");
            this.volumesDueForScrub = 0;
            return null;
        }

        // Seconds to milliseconds; zero or negative results are rejected below, with the due count
        // cleared.
        long maxIntervalMs = scrubPolicy.getIntervalS() * 1000L;
        if (maxIntervalMs <= 0) {
            log("--> Skipped: Invalid interval of " +
                    scrubPolicy.getIntervalS() + "s");
            this.volumesDueForScrub = 0;
            return null;
        }

        com.peldavik.healthmanager.decisions.HealthDecision decision =
                createTaskDecision(currentTime, systemState, maxIntervalMs);
        if (decision == null) {
            log("--> Skipped: No new scrub tasks required");
        } else {
            log("--> Decision: " + decision);
        }
        return decision;
    }

    com.peldavik.healthmanager.decisions.HealthDecision createTaskDecision(long currentTime,
            com.peldavik.systemstate.SystemState systemState, long maxIntervalMs) {
        task.setCurrentTime(currentTime);

        List<AbstractVolume> volumesDueForScrub = new ArrayList<>();
        for (AbstractVolume vol : systemState.getVolumes()) {
            // Volumes with an erasure request are never scrubbed.
            if (!vol.hasErasureRequestTimestamp()) {
                // The latest counting scrub task's end time covers a scrub that finished before
                // updateVolume stored it on the volume.
                long lastScrubMs = Math.max(vol.getLastFinishedScrubMs(),
                        getLastScrubMs(vol));
                // Due only when strictly older than the interval: last scrub 1,000,000 with
                // interval 86,400,000 becomes due from 87,400,001.
                if (lastScrubMs + maxIntervalMs < currentTime) {
                    String reason = vol.describeCheck(task);
                    if (!Strings.isNullOrEmpty(reason)) {
                        log(reason);
                    } else {
                        volumesDueForScrub.add(vol);
                    }
                }
            }
        }
        // Counts volumes that passed the checker; those held back by the checker are only logged.
        this.volumesDueForScrub = volumesDueForScrub.size();

        if (volumesDueForScrub.isEmpty()) {
            return null;
        }

        // The comparator looks only at the stored last finished scrub time, not the task end time
        // used above.
        volumesDueForScrub.sort(scrubOrder);

        String scrubReason = describeOverdue(maxIntervalMs);
        // The bulk SCRUB task lists every due volume, while the checker tracks SCRUB_VOLUME tasks.
        MAINTENANCEDATAMODEL.TaskDescriptor.Builder bulkScrubTask =
                MAINTENANCEDATAMODEL.TaskDescriptor
                        .newBuilder()
                        .setTaskType(MAINTENANCEDATAMODEL.TaskType.SCRUB)
                        .setTaskPriority(taskPriority);
        for (AbstractVolume vol : volumesDueForScrub) {
            bulkScrubTask.addRestrictToVolumes(vol.getUuid());
        }
        return new com.peldavik.healthmanager.decisions.HealthDecision(taskName, new com.peldavik.healthmanager.decisions.HealthAction(bulkScrubTask.build(),
                scrubReason));
    }

    /**
     * A scrub that needs attention is recorded only through updateLastFinishedScrubMs; otherwise
     * its end time goes through updateLastSuccessfulScrubMs.
     */
    @Override
    public void updateVolume(VolumeUpdate update) {
        if (update.hasErasureRequestTimestamp()) {
            return;
        }

        TaskRecord scrubTask = update.getTask(
                MAINTENANCEDATAMODEL.TaskType.SCRUB_VOLUME);
        // getScrubEndMs returns 0 for a missing task, so needsAttention is only reached with a
        // non-null task.
        long lastScrubEndMs = getScrubEndMs(scrubTask);
        if (lastScrubEndMs > 0) {
            if (TaskProgressInterpreter.needsAttention(scrubTask)) {
                update.updateLastFinishedScrubMs(lastScrubEndMs);
            } else {
                update.updateLastSuccessfulScrubMs(lastScrubEndMs);
            }
        }
    }

    private long getLastScrubMs(AbstractVolume vol) {
        TaskRecord scrubTask = vol.getTask(MAINTENANCEDATAMODEL.TaskType.SCRUB_VOLUME);
        return getScrubEndMs(scrubTask);
    }

    /**
     * Returns 0 for a missing task, for runs limited to EC consistency checks or file-size
     * updates, and for canceled runs; otherwise it returns the task's end time.
     */
    private long getScrubEndMs(TaskRecord scrubTask) {
        if (scrubTask == null) {
            return 0;
        } else if (scrubTask.getScrubSettings().getEcConsistencyCheckOnly() ||
                scrubTask.getScrubSettings().getUpdateFileSizesOnly()) {
            // EC consistency checks and file size updates do not count as
            // a scrub.
            return 0;
        } else if (scrubTask.getTaskState() ==
                MAINTENANCEDATAMODEL.TaskState.State.CANCELED) {
            // Canceled scrubs do not count.
            return 0;
        } else {
            return scrubTask.getEndTimestampMs();
        }
    }

    private static String describeOverdue(long interval) {
        return "Time since last Scrub exceeds " +
            UnitFormatter.formatShortDuration(interval);
    }
}
