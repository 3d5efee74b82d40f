/*
 * Interprets the progress of placement, drain and regeneration tasks for reporting.
 * getPerformances picks which progress entries to show, adding scanning progress for drain and
 * regeneration tasks and for placement tasks that are tiering-only or carry a target failure
 * domain type. getExtraPerformances extends the inherited extra entries with error details listing
 * lost volumes and volumes whose replica placement cannot be satisfied. hasFailures combines the
 * inherited check with those permanent placement failures and with repair and cleanup failure
 * counters, the latter filtered by the two flags given at construction.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.ErrorDetails;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PlacementProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskFileProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

class PlacementTaskInfo extends TaskProgressInterpreter {
    /**
     * Heading for the error detail that lists volumes counted as permanently lost.
     */
    private static final String UNKNOWN_VOLUMES_DESCRIPTION =
            "Unknown volumes (the registry does not have any information that " +
                    "these volumes have ever existed):";
    private static final String UNSATISFIABLE_PLACEMENT_DESCRIPTION =
            "Volumes with unsatisfiable file replica placement requirements:";
    /**
     * Placement task types that show scanning progress only under the tiering or failure domain
     * settings checked in getPerformances.
     */
    private static final Collection PLACEMENT_TASK_TYPES = Collections.unmodifiableCollection(EnumSet.of(
            MAINTENANCEDATAMODEL.TaskType.ENFORCE_PLACEMENT, MAINTENANCEDATAMODEL.TaskType.ENFORCE_FILE_PLACEMENT,
            MAINTENANCEDATAMODEL.TaskType.ENFORCE_VOLUME_FILE_PLACEMENT));

    /**
     * Drain and regeneration task types, which always show scanning progress.
     */
    private static final Collection REGENERATION_TASK_TYPES = Collections.unmodifiableCollection(EnumSet.of(
            MAINTENANCEDATAMODEL.TaskType.DRAIN_DEVICE, MAINTENANCEDATAMODEL.TaskType.DRAIN_DATA_DEVICE,
            MAINTENANCEDATAMODEL.TaskType.REGENERATE_DEVICE, MAINTENANCEDATAMODEL.TaskType.REGENERATE_DATA_DEVICE));
    /**
     * When false, the three repair-related failure counters are left out of countRepairFailures
     * and so out of hasFailures.
     */
    private final boolean repairEnabled;
    /**
     * When false, replica cleanup failures are not counted as failures.
     */
    private final boolean cleanupEnabled;

    PlacementTaskInfo(boolean repairEnabled, boolean cleanupEnabled) {
        this.repairEnabled = repairEnabled;
        this.cleanupEnabled = cleanupEnabled;
    }

    @Override
    Collection getExtraPerformances(TaskRecord task) {
        Collection extraPerformances = super.getExtraPerformances(task);
        final MAINTENANCEDATAMODEL.PlacementProgress attributes = task.getTaskProgress().getPlacementProgress();

        return addErrorDetails(extraPerformances, attributes, task.getTaskProgress().getFileProgress(),
                task.getTaskType());
    }

    /**
     * Adds to and returns the collection it is given; each error entry is added only when its
     * volume count is above zero, so a task with no permanent placement failures gets no extra
     * entries from here.
     */
    Collection addErrorDetails(Collection extraPerformances,
                               MAINTENANCEDATAMODEL.PlacementProgress attributes,
                               MAINTENANCEDATAMODEL.TaskFileProgress fileProgress,
                               MAINTENANCEDATAMODEL.TaskType taskType) {
        if (attributes.getPermanentLostVolumeCount() > 0) {
            extraPerformances.add(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                    .setDescription(UNKNOWN_VOLUMES_DESCRIPTION)
                    .addAllItem(attributes.getPermanentLostVolumeList())
                    .build());
        }

        if (attributes.getPermanentUnsatisfiableReplicaPlacementVolumeCount() > 0) {
            extraPerformances.add(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                    .setDescription(UNSATISFIABLE_PLACEMENT_DESCRIPTION)
                    .addAllItem(attributes.getPermanentUnsatisfiableReplicaPlacementVolumeList())
                    .build());
        }

        return extraPerformances;
    }

    @Override
    Collection getPerformances(TaskRecord t) {
        // For example a REGENERATE_DEVICE task always gets three entries, while an
        // ENFORCE_PLACEMENT task that is not tiering-only and has no target failure domain type
        // gets only file and byte progress.
        if (REGENERATION_TASK_TYPES.contains(t.getTaskType())
                || (PLACEMENT_TASK_TYPES.contains(t.getTaskType())
                && (t.getEnforcePlacementSettings().getTieringOnly()
                || t.getEnforcePlacementSettings().hasTargetFailureDomainType()))) {
            return Arrays.asList(
                    getFileProgress2(t),
                    getByteProgress(t),
                    getScanningProgress(t));
        } else {
            return Arrays.asList(
                    getFileProgress2(t),
                    getByteProgress(t));
        }
    }

    @Override
    boolean hasFailures(TaskRecord task) {
        // Any single nonzero source counts; the permanent count sums lost and unsatisfiable
        // volumes, so one lost volume alone reports failure.
        return super.hasFailures(task)
                || countRepairFailures(task.getTaskProgress().getPlacementProgress()) > 0
                || countPermanentPlacementFailures(task.getTaskProgress().getPlacementProgress()) > 0;
    }

    protected long countPermanentPlacementFailures(MAINTENANCEDATAMODEL.PlacementProgress progress) {
        return progress.getPermanentLostVolumeCount()
                + progress.getPermanentUnsatisfiableReplicaPlacementVolumeCount();
    }

    protected long countRepairFailures(MAINTENANCEDATAMODEL.PlacementProgress progress) {
        // Each disabled flag contributes zero for its counters; for example with repair off and
        // cleanup on, 2 cleanup failures and 5 EC repair failures give 2.
        return (repairEnabled ? progress.getFileMajorityInaccessibleFailures() : 0)
                + (repairEnabled ? progress.getReplicaPlacingEnforcementFailures() : 0)
                + (cleanupEnabled ? progress.getReplicaCleanupFailures() : 0)
                + (repairEnabled ? progress.getFileEcRepairFailures() : 0);
    }
}
