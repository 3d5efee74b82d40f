/*
 * Schedules a periodic recode for each eligible volume, as one COPY_FILES_BATCH task with a job
 * per volume that copies the volume onto itself. evaluate accepts only an enabled policy with a
 * positive interval, converts the interval from seconds to milliseconds, and calls planRecode.
 * planRecode keeps volumes whose creation time and last recode are both older than the interval
 * and that pass the presubmit check. The last recode is the later of the volume's stored value and
 * the end time of its latest successful COPY_FILES recode task. updateVolume writes that end time
 * back into the stored value, and fillStatus reports nothing.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.common.copy.CopyType;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.maintenance.progress.TaskProgressInterpreter;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.systemstate.VolumeUpdate;
import com.peldavik.util.UnitFormatter;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.RecodePolicy;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PeriodicRecodeCheck extends HealthCheck {

    private static final String TYPE_NAME = "PeriodicRecode";

    /**
     * Checks for COPY_FILES tasks at the recode priority, and is used through describeCheck to
     * skip volumes with a running or recent copy.
     */
    private final TaskSkipChecker recodeTasks;
    final int taskPriority;

    public PeriodicRecodeCheck() {
        taskPriority = HealthAction.RECODE_TASK_PRIORITY.get();

        recodeTasks = new TaskSkipChecker(MAINTENANCEDATAMODEL.TaskType.COPY_FILES,
                taskPriority).withDefaultRules();
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }

    @Override
    public void fillStatus(Collection unhealthyVolumes,
                             Collection unhealthyDevices,
                             HEALTHMANAGER.HealthManagerStatus.Builder status) {
        // Nothing to note here
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state,
                                   DeviceGroupHealth capacityResult,
                                   GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config) {
        GLOBALCONFIGURATION.SystemConfiguration.RecodePolicy policy = config.getRecodePolicy();
        if (!policy.getEnable()) {
            log("--> " + "Skipped: Disabled");
            return null;
        }

        // The multiplication is done in long: 86400 s gives 86400000 ms, and any interval of zero
        // or less is rejected below.
        long intervalMs = policy.getIntervalS() * 1000L;
        if (intervalMs <= 0) {
            log("--> " + "Skipped: Invalid interval of " + policy.getIntervalS()
                    + "s");
            return null;
        }

        HealthDecision decision = planRecode(now, intervalMs, state);
        if (decision == null) {
            log("--> " + "Skipped: " + "No periodic recode tasks required");
            return null;
        }

        log("--> " + "Decision: " + decision);
        return decision;
    }

    HealthDecision planRecode(long now, long intervalMs, SystemState state) {
        // Must run before describeCheck uses the checker in the loop.
        recodeTasks.setCurrentTime(now);

        List<String> volumeUuids = new ArrayList<>();
        for (AbstractVolume volume : state.getVolumes()) {
            // Volumes marked for erasure, empty volumes and locked volumes are never recoded.
            if (volume.hasErasureRequestTimestamp()) {
                continue;
            }
            if (volume.isEmpty()) {
                continue;
            }
            if (volume.isLocked()) {
                continue;
            }
            // A volume created at C becomes eligible only once now is greater than C + intervalMs.
            // For example, with C = 0 and a 1000 ms interval, now = 1000 is still skipped.
            if (volume.getCreationTimestampMs() + intervalMs >= now) {
                // Don't check newly created volumes, allow them some time.
                continue;
            }

            // lastRecodeEndTime returns 0 when no successful recode task exists, so the stored
            // timestamp decides; if both are 0, any now beyond the interval qualifies.
            long lastRecode = Math.max(volume.getLastPeriodicRecodeMs(),
                    lastRecodeEndTime(volume));
            if (lastRecode + intervalMs >= now) {
                // Last recode is recent enough
                continue;
            }

            String reason = volume.describeCheck(recodeTasks);
            if (!Strings.isNullOrEmpty(reason)) {
                log(reason);
                continue;
            }

            volumeUuids.add(volume.getUuid());
        }

        if (volumeUuids.isEmpty()) {
            return null;
        }

        // Each job copies a volume onto itself and is set not to fail when files change during the
        // copy.
        MAINTENANCEDATAMODEL.CopyFilesSettings.Builder copyFiles = MAINTENANCEDATAMODEL.CopyFilesSettings.newBuilder();
        for (String volumeUuid : volumeUuids) {
            copyFiles.addJob(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.newBuilder()
                    .setSource(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.newBuilder()
                            .setPeldavik(
                                    MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik
                                            .newBuilder()
                                            .setVolume(volumeUuid)))
                    .setDestination(
                            MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.newBuilder()
                                    .setPeldavik(
                                            MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik
                                                    .newBuilder()
                                                    .setVolume(volumeUuid)))
                    .setDoNotFailOnModifiedFiles(true)
                    .build());
        }
        MAINTENANCEDATAMODEL.TaskDescriptor descriptor = MAINTENANCEDATAMODEL.TaskDescriptor
                .newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL.TaskType.COPY_FILES_BATCH)
                .setTaskPriority(taskPriority)
                .addAllRestrictToVolumes(volumeUuids)
                .setCopyFilesSettings(copyFiles)
                .build();

        // The reason text shows the interval as a short duration, such as one derived from the
        // policy's seconds.
        return new HealthDecision(TYPE_NAME, new HealthAction(descriptor,
                "Time since last tiering RECODE exceeds "
                        + UnitFormatter.formatShortDuration(intervalMs)));
    }

    @Override
    public void updateVolume(VolumeUpdate update) {
        // Volumes marked for erasure keep their stored recode time unchanged.
        if (update.hasErasureRequestTimestamp()) {
            return;
        }

        // The update is cast to AbstractVolume, so an update object of any other type throws
        // ClassCastException here.
        long lastRecode = lastRecodeEndTime((AbstractVolume) update);
        // Only a positive end time is written, so a volume with no successful recode task keeps
        // its previous value.
        if (lastRecode > 0) {
            update.updateLastPeriodicRecodeMs(lastRecode);
        }
    }

    /**
     * Returns the end time only for a COPY_FILES task with at least one job, whose first job is a
     * RECODE, and which neither needs attention nor was canceled; otherwise it returns 0. Only the
     * first job is checked.
     */
    private long lastRecodeEndTime(AbstractVolume volume) {
        TaskRecord task = volume.getTask(MAINTENANCEDATAMODEL.TaskType.COPY_FILES);
        if (task == null) {
            return 0;
        }

        if (task.getCopyFilesSettings().getJobCount() == 0) {
            return 0;
        }

        if (new CopyJobInfo(task.getCopyFilesSettings().getJob(0))
                .getCopyType() != CopyType.RECODE) {
            return 0;
        }

        if (TaskProgressInterpreter.needsAttention(task)
                || task.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.CANCELED) {
            return 0;
        }

        return task.getEndTimestampMs();
    }
}
