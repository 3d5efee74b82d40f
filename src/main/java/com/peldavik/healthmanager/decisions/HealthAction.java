package com.peldavik.healthmanager.decisions;

import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;

/**
 * A task the health manager decided to start, with the reason that goes into its audit events.
 *
 * <p>Task priorities use the scale of manually started tasks (maintenance.manualTaskPriority 0 for
 * NORMAL, 20 HIGH, 40 VERY_HIGH, -20 LOW, -40 VERY_LOW): background upkeep runs below manual
 * tasks, device repair above them.
 */
public class HealthAction {

    /**
     * 0 equals the NORMAL level of manual tasks. With the defaults in this class, only the device
     * tasks (10) and expedited rebalancing (50) reach maintenanceWindowPriorityCutoff (10).
     */
    public static final IntegerConstant defaultTaskPriority =
            new IntegerConstant("healthManager.defaultTaskPriority", 0);
    /** Drain or regenerate tasks for failed or defective devices. */
    public static final IntegerConstant DEVICE_TASK_PRIORITY =
            new IntegerConstant("healthManager.deviceTaskPriority", 10);
    /**
     * This has the same default as DEVICE_TASK_PRIORITY, so it also reaches the cutoff of 10 and
     * runs outside the maintenance windows.
     */
    public static final IntegerConstant regenerateDeviceTaskPriority =
            new IntegerConstant("healthManager.regenerateDeviceTaskPriority", 10);
    /** Rebalancing of devices that are about to run full. */
    public static final IntegerConstant EXPEDITED_TASK_PRIORITY =
            new IntegerConstant("healthManager.expeditedTaskPriority", 50);
    /**
     * At -10 this runs below NORMAL manual tasks (0) and above LOW manual tasks (-20).
     */
    public static final IntegerConstant REBALANCE_TASK_PRIORITY =
            new IntegerConstant("healthManager.rebalanceTaskPriority", -10);
    public static final IntegerConstant rebalanceMetadataTaskPriority =
            new IntegerConstant("healthManager.rebalanceMetadataTaskPriority", -10);
    public static final IntegerConstant ERASE_TASK_PRIORITY =
            new IntegerConstant("healthManager.eraseTaskPriority", -10);
    /**
     * At -20 this is level with LOW manual tasks.
     */
    public static final IntegerConstant FSTRIM_TASK_PRIORITY =
            new IntegerConstant("healthManager.fstrimTaskPriority", -20);
    public static final IntegerConstant RECODE_TASK_PRIORITY =
            new IntegerConstant("healthManager.recodeTaskPriority", -20);
    public static final IntegerConstant accountingResetPriority =
            new IntegerConstant("healthManager.accountingResetPriority", -10);
    /**
     * At 0 this is level with NORMAL manual tasks and stays below the cutoff of 10.
     */
    public static final IntegerConstant catchUpPriority =
            new IntegerConstant("healthManager.catchUpPriority", 0);
    public static final IntegerConstant catchupMarkedFilesPriority =
            new IntegerConstant("healthManager.catchupMarkedFilesPriority", 0);
    public static final IntegerConstant cleanupPriority =
            new IntegerConstant("healthManager.cleanupPriority", -10);
    public static final IntegerConstant enforcePlacementPriority =
            new IntegerConstant("healthManager.enforcePlacementPriority", -10);
    public static final IntegerConstant periodicEnforcePlacementPriority =
            new IntegerConstant("healthManager.periodicEnforcePlacementPriority", -20);
    public static final IntegerConstant retentionCleanupPriority =
            new IntegerConstant("healthManager.retentionCleanupPriority", -10);
    public static final IntegerConstant scrubPriority =
            new IntegerConstant("healthManager.scrubPriority", -20);
    public static final IntegerConstant tieringPriority =
            new IntegerConstant("healthManager.tieringPriority", -20);
    /** Tasks at or above this priority run outside the maintenance windows too. */
    public static final IntegerConstant maintenanceWindowPriorityCutoff =
            new IntegerConstant("healthManager.maintenanceWindowPriorityCutoff", 10);

    private final TaskDescriptor taskDescriptor;
    private final String reason;

    public HealthAction(TaskDescriptor taskDescriptor, String reason) {
        this.taskDescriptor = taskDescriptor;
        this.reason = reason;
    }

    public TaskDescriptor getTaskDescriptor() {
        return taskDescriptor;
    }

    /** @return the reason, the comment of the task's audit events */
    public ByteString getAuditDetails() {
        // reason must not be null; it is encoded as UTF-8 bytes on every call.
        return ByteString.copyFromUtf8(reason);
    }

    @Override
    public String toString() {
        // Example: "<task type>: <reason>".
        return taskDescriptor.getTaskType() + ": " + reason;
    }
}
