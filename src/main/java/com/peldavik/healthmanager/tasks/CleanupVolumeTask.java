/*
 * Decides which volumes are due for a periodic cleanup and builds one CLEANUP maintenance task
 * that covers all of them. evaluate checks the cleanup policy and the interval, then
 * findCleanupVolumes picks each volume that is not marked for erasure, whose last cleanup lies
 * more than one interval back, and that the skip checker does not reject. The number of due
 * volumes is kept in a field that fillStatus reports, so status reflects the latest evaluate call.
 * No task is issued while a counted metadata service runs a release older than 3.16 or one whose
 * version cannot be parsed. updateVolume copies the end time of a finished cleanup task into the
 * volume so that later evaluations see it.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.health.Version;
import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.maintenance.progress.TaskProgressInterpreter;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.Service;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.systemstate.VolumeUpdate;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CleanupVolumeTask extends HealthCheck {
    /**
     * Any counted metadata service with a release older than this blocks the whole cleanup
     * decision in findCleanupVolumes.
     */
    private static final Version minMetadataVersion = new Version(3, 16);
    private final static String taskName = "CleanupVolume";
    /**
     * Minimum time between two cleanups of the same volume, 30 days by default; evaluate skips all
     * work when the resolved value is zero or negative.
     */
    public final static TimeConstant cleanupInterval =
            new TimeConstant("healthManager.cleanupVolume.interval", 30, TimeUnit.DAYS);
    /**
     * Sorts the candidate list before its UUIDs are written into the task, which fixes their order
     * in the task descriptor.
     */
    private static final Comparator volumeOrder = new CleanupVolumeOrder();

    /**
     * Gives the per-volume verdict on whether a new CLEANUP_VOLUME task may start; it is consulted
     * through AbstractVolume.describeCheck.
     */
    private final TaskSkipChecker scheduler;
    private final int priority = HealthAction.cleanupPriority.get();
    /**
     * Volumes found due by the last findCleanupVolumes run, or 0 when evaluate stopped early on a
     * disabled policy or a bad interval; read by fillStatus.
     */
    private int volumesWithCleanupDue;

    public CleanupVolumeTask() {
        scheduler = new TaskSkipChecker(MAINTENANCEDATAMODEL.TaskType.CLEANUP_VOLUME, priority)
                .enableLastAttemptCheck();
    }

    @Override
    public String getName() {
        return taskName;
    }

    @Override
    public void fillStatus(
            Collection dgs, Collection dgHealth,
            HEALTHMANAGER.HealthManagerStatus.Builder status) {
        status.setVolumesWithCleanupDue(volumesWithCleanupDue);
    }

    @Override
    public HealthDecision evaluate(
            long now, SystemState state,
            DeviceGroupHealth dgh,
            GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig hmConfig) {
        // Resetting the count here keeps fillStatus from reporting a stale number while cleanup is
        // off.
        if (!hmConfig.getCleanupPolicy().getEnable()) {
            volumesWithCleanupDue = 0;
            log("--> Skipped: Disabled");
            return null;
        }

        final long interval = cleanupInterval.getInMs();
        if (interval <= 0) {
            log("--> Skipped: Invalid interval of " + cleanupInterval.getInS() + "s");
            volumesWithCleanupDue = 0;
            return null;
        }

        final HealthDecision taskList = findCleanupVolumes(now, state, interval);
        if (taskList == null) {
            log("--> Skipped: No new cleanup tasks required");
            return null;
        }
        log("--> Decision: " + taskList);
        return taskList;
    }

    /**
     * Returns null when nothing is due or a metadata service blocks cleanup; otherwise returns one
     * decision with a single CLEANUP action restricted to the sorted candidate UUIDs.
     */
    HealthDecision findCleanupVolumes(
            long now, SystemState state, long interval) {
        scheduler.setCurrentTime(now);
        final List<AbstractVolume> candidates = new ArrayList<>();
        for (AbstractVolume volume : state.getVolumes()) {
            if (volume.hasErasureRequestTimestamp()) {
                continue;
            }

            // The later of the stored time and the end of the latest usable CLEANUP_VOLUME task
            // counts as the last run. For example, stored 1,000 and task end 5,000 with an
            // interval of 3,000 give 8,000, so the volume is due only once now exceeds 8,000.
            final long lastRun = Math.max(volume.getLastCleanupMs(), getLastCleanupTimestamp(volume));
            if (lastRun + interval >= now) {
                continue;
            }

            // A non-empty message means no task may start for this volume now, so it is logged and
            // the volume is dropped.
            final String msg = volume.describeCheck(scheduler);
            if (!Strings.isNullOrEmpty(msg)) {
                log(msg);
                continue;
            }

            candidates.add(volume);
        }
        // Set before the metadata check, so status still shows the due volumes even when a service
        // version blocks the task.
        volumesWithCleanupDue = candidates.size();
        if (candidates.isEmpty()) {
            return null;
        }

        // One outdated or unparseable metadata service aborts the decision for every volume, not
        // just some of them.
        for (Service metadataService : state.getServices()) {
            if (metadataService.getServiceType() !=
                    DIRDATAMODEL.NetworkServiceRegistration.ServiceType.METADATA_SERVICE) {
                continue;
            }

            // Skip deleted services that have no registrations left
            if (metadataService.isDeleted() && metadataService.getDevices(deviceFilter).isEmpty()) {
                continue;
            }

            final Version releaseVersion = Version.tryParse(metadataService.getReleaseVersion());
            if (releaseVersion == null) {
                log("--> Skipped: Metadata service %s(%s) has irregular version %s",
                        metadataService.getHostname(),
                        metadataService.getUuid(),
                        metadataService.getReleaseVersion());
                return null;
            }
            if (!releaseVersion.isOlderThan(minMetadataVersion)) {
                continue;
            }

            log("--> Skipped: Metadata service %s(%s) has outdated version %s",
                    metadataService.getHostname(),
                    metadataService.getUuid(),
                    metadataService.getReleaseVersion());
            return null;
        }

        // Sorts in place, so the candidate order in the task comes from volumeOrder and not from
        // state.getVolumes.
        candidates.sort(volumeOrder);

        final MAINTENANCEDATAMODEL.TaskDescriptor.Builder builder =
                MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                        .setTaskType(MAINTENANCEDATAMODEL.TaskType.CLEANUP)
                        .setTaskPriority(priority);
        for (AbstractVolume volume : candidates) {
            builder.addRestrictToVolumes(volume.getUuid());
        }

        final StringBuilder msg = new StringBuilder();
        msg.append(String.format("CLEANUP for %d volumes; time since last cleanup exceeds %s",
                candidates.size(), UnitFormatter.formatShortDuration(interval)));

        return new HealthDecision(taskName, new HealthAction(builder.build(), msg.toString()));
    }

    @Override
    public void updateVolume(VolumeUpdate volumeUpdate) {
        if (volumeUpdate.hasErasureRequestTimestamp()) {
            return;
        }
        long lastPlacementTs = getLastCleanupTimestamp((AbstractVolume) volumeUpdate);
        if (lastPlacementTs > 0) {
            volumeUpdate.updateLastCleanupMs(lastPlacementTs);
        }
    }

    /**
     * Returns the end time of the volume's CLEANUP_VOLUME task, or 0 if there is none, if
     * TaskProgressInterpreter flags it as needing attention, or if it was canceled; a 0 never
     * beats a positive stored time in the max of findCleanupVolumes.
     */
    private long getLastCleanupTimestamp(AbstractVolume volume) {
        final TaskRecord task = volume.getTask(MAINTENANCEDATAMODEL.TaskType.CLEANUP_VOLUME);
        if (task == null) {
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
