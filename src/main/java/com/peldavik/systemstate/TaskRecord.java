package com.peldavik.systemstate;

import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.rpc.RpcTargets;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Read view of a maintenance task's stored state: its descriptor, state, progress and the RPC
 * target it runs at.
 */
public class TaskRecord {

    /** A task not terminated whose state was not updated for this long counts as stalled. */
    private static final TimeConstant stalledAfter =
            new TimeConstant("maintenance.taskStalledAfter", 15, TimeUnit.MINUTES);

    private volatile PersistentTaskState state;
    private volatile TaskId id;

    public TaskRecord(PersistentTaskState state) {
        setState(state);
    }

    /** Replaces the stored state; the task id stays the same. */
    protected void setState(PersistentTaskState state) {
        this.state = state;
        // The id is derived from the descriptor, so it changes only when a state of another task
        // is set.
        this.id = new TaskId(state.getTaskDescriptor().getTaskId());
    }

    /** A task in a terminal state neither runs nor will run again. */
    public static boolean isTerminal(State taskState) {
        // Every state other than CANCELED, FINISHED and FAILED counts as not terminal, QUEUED
        // included.
        switch (taskState) {
            case CANCELED:
            case FINISHED:
            case FAILED:
                return true;
            default:
                return false;
        }
    }

    /** A task in an active state is scheduled or runs, or is winding down at its target. */
    public static boolean isActive(State taskState) {
        // QUEUED is neither active nor terminal.
        switch (taskState) {
            case SCHEDULED:
            case RUNNING:
            case PREEMPTING:
            case CANCELING:
                return true;
            default:
                return false;
        }
    }

    public PersistentTaskState getTaskStateProto() {
        return state;
    }

    public TaskId getId() {
        return id;
    }

    public boolean isRootTask() {
        return id.isRoot();
    }

    public TaskDescriptor getTaskDescriptor() {
        return state.getTaskDescriptor();
    }

    public TaskType getTaskType() {
        return state.getTaskDescriptor().getTaskType();
    }

    public int getTaskPriority() {
        return state.getTaskDescriptor().getTaskPriority();
    }

    public long getSubmissionTimeMs() {
        return state.getTaskDescriptor().getSubmissionTimeMs();
    }

    public List<Long> getRestrictToDevicesList() {
        return state.getTaskDescriptor().getRestrictToDevicesList();
    }

    public List<String> getRestrictToVolumesList() {
        return state.getTaskDescriptor().getRestrictToVolumesList();
    }

    public List<String> getSubTaskIdList() {
        return state.getTaskDescriptor().getSubTaskIdList();
    }

    public boolean hasSubTasks() {
        return state.getTaskDescriptor().getSubTaskIdCount() > 0;
    }

    public MAINTENANCEDATAMODEL.EnforcePlacementSettings getEnforcePlacementSettings() {
        return state.getTaskDescriptor().getEnforcePlacementSettings();
    }

    public MAINTENANCEDATAMODEL.CopyFilesSettings getCopyFilesSettings() {
        return state.getTaskDescriptor().getCopyFilesSettings();
    }

    public MAINTENANCEDATAMODEL.ScrubSettings getScrubSettings() {
        return state.getTaskDescriptor().getScrubSettings();
    }

    public List<MAINTENANCEDATAMODEL.MakeDeviceSettings> getMakeDeviceSettings() {
        return state.getTaskDescriptor().getMakeDeviceSettingsList();
    }

    public boolean hasMakeDeviceSettings() {
        return state.getTaskDescriptor().getMakeDeviceSettingsCount() > 0;
    }

    public MAINTENANCEDATAMODEL.ReleaseRolloutSettings getReleaseRolloutSettings() {
        // Returns the default instance when unset; use hasReleaseRolloutSettings to tell the two
        // apart.
        return state.getTaskDescriptor().getReleaseRolloutSettings();
    }

    public boolean hasReleaseRolloutSettings() {
        return state.getTaskDescriptor().hasReleaseRolloutSettings();
    }

    public MAINTENANCEDATAMODEL.DeleteFilesSettings getDeleteFilesSettings() {
        return state.getTaskDescriptor().getDeleteFilesSettings();
    }

    public State getTaskState() {
        return state.getTaskState();
    }

    public TaskProgress getTaskProgress() {
        return state.getTaskProgress();
    }

    public boolean hasTaskProgress() {
        return state.hasTaskProgress();
    }

    public long getBeginTimestampMs() {
        return state.getTaskProgress().getBeginTimestampMs();
    }

    public long getEndTimestampMs() {
        return state.getTaskProgress().getEndTimestampMs();
    }

    public boolean hasLongRunningOperations() {
        return state.getTaskProgress().getLongRunningOperationCount() > 0;
    }

    /** @return the time from begin to end, or to now while the task has not ended; 0 before begin */
    public long getTotalRuntimeMs() {
        final long begin = getBeginTimestampMs();
        // A begin of 0 or less means the task has not begun.
        if (begin <= 0) {
            return 0;
        }
        final long end = getEndTimestampMs();
        // Example: begin 1000 and end 4000 gives 3000; with end 0 and the clock at 2500, it gives
        // 1500.
        return (end > 0 ? end : Clock.currentTimeMillis()) - begin;
    }

    public String getRunningAtRpcTarget() {
        return state.getRunningAtRpcTarget();
    }

    public PersistentTaskState.OwnerType getOwnerType() {
        return state.getOwnerType();
    }

    public ByteString getOwnerNameBytes() {
        return state.getOwnerNameBytes();
    }

    /** @return the reason the task was last (re)scheduled, or null if none was recorded */
    public PersistentTaskState.SchedulingReason getLatestSchedulingReason() {
        // The check tells an unset field apart from the default value its getter would return.
        return state.hasLatestSchedulingReason() ? state.getLatestSchedulingReason() : null;
    }

    public long getLastUpdateTimestampMs() {
        return state.getLastUpdateTimestampMs();
    }

    /** Not terminated, but its state has not been updated for {@code maintenance.taskStalledAfter}. */
    public boolean isStalled() {
        final long lastUpdate = getLastUpdateTimestampMs();
        // A last update of 0 means none was recorded, so such a task never counts as stalled.
        // Example: with the 15-minute default, a running task last updated 16 minutes ago is
        // stalled, and one updated exactly 15 minutes ago is not.
        return !isTerminated() && lastUpdate > 0
                && Clock.currentTimeMillis() - lastUpdate > stalledAfter.getInMs();
    }

    public boolean hasRunningTarget() {
        // An empty string means no running target is recorded.
        return !state.getRunningAtRpcTarget().isEmpty();
    }

    /**
     * The RPC target the task runs at; before it runs, the target it is started at: the volume of
     * a volume task, the device of a device task (of the kind its type names), the service named
     * by a make-device or release-rollout task, else this cluster's registry.
     */
    public String getTarget() {
        // A recorded running target always wins over the one derived from the descriptor.
        if (hasRunningTarget()) {
            return getRunningAtRpcTarget();
        }
        TaskDescriptor descriptor = state.getTaskDescriptor();
        switch (descriptor.getTaskType()) {
            case CLEANUP_VOLUME:
            case SCRUB_VOLUME:
            case ERASE_VOLUME:
            case ERASE_SNAPSHOT:
            case ENFORCE_VOLUME_FILE_PLACEMENT:
            case COPY_FILES:
            case CHECK_FILES_IN_VOLUME:
            case UPDATE_VOLUME:
            case REACCOUNT_VOLUME:
            case RETENTION_CLEANUP_VOLUME:
            case DELETE_FILES_IN_VOLUME:
            case CONVERT_FILES_IN_VOLUME:
                // Only the first restricted volume names the target; with volumes a and b it is
                // VOLUME_PREFIX followed by a.
                if (descriptor.getRestrictToVolumesCount() > 0) {
                    return RpcTargets.VOLUME_PREFIX + descriptor.getRestrictToVolumes(0);
                }
                break;
            case CLEANUP_DATA_DEVICE:
            case DRAIN_DATA_DEVICE:
            case REBALANCE_DATA_DEVICE:
            case REGENERATE_DATA_DEVICE:
            case CATCH_UP_DATA_DEVICE:
            case FSTRIM_DEVICE:
                // The same rule for devices: the first restricted device, with the prefix for the
                // kind of device its task type works on.
                if (descriptor.getRestrictToDevicesCount() > 0) {
                    return RpcTargets.STORAGE_DEVICE_PREFIX + descriptor.getRestrictToDevices(0);
                }
                break;
            case CLEANUP_METADATA_DEVICE:
            case DRAIN_METADATA_DEVICE:
            case REGENERATE_METADATA_DEVICE:
            case CATCH_UP_METADATA_DEVICE:
            case REBALANCE_METADATA_DEVICES:
                if (descriptor.getRestrictToDevicesCount() > 0) {
                    return RpcTargets.METADATA_DEVICE_PREFIX + descriptor.getRestrictToDevices(0);
                }
                break;
            case CLEANUP_REGISTRY_DEVICE:
            case DRAIN_REGISTRY_DEVICE:
            case REGENERATE_REGISTRY_DEVICE:
                if (descriptor.getRestrictToDevicesCount() > 0) {
                    return RpcTargets.DIR_DEVICE_PREFIX + descriptor.getRestrictToDevices(0);
                }
                break;
            case MAKE_DEVICE:
                // Only the first make-device setting names the service.
                if (descriptor.getMakeDeviceSettingsCount() > 0) {
                    return RpcTargets.SERVICE_PREFIX + descriptor.getMakeDeviceSettings(0).getServiceUuid();
                }
                break;
            case RELEASE_ROLLOUT:
                if (descriptor.hasReleaseRolloutSettings()) {
                    return RpcTargets.SERVICE_PREFIX + descriptor.getReleaseRolloutSettings().getServiceUuid();
                }
                break;
            default:
                break;
        }
        // Also reached by a volume or device task without restrictions and by a make-device or
        // release-rollout task without settings.
        return RpcTargets.REGISTRY_PREFIX;
    }

    /** Tasks of the health manager run only in the maintenance windows its policies ask for. */
    public boolean isRestrictedToMaintenanceWindow() {
        // Decided by the owner type alone, whatever the task type.
        return state.getOwnerType() == PersistentTaskState.OwnerType.HEALTH_MANAGER;
    }

    public long getNewFileWithErrorCount() {
        // Unset progress messages read as default instances, so a task with no progress gives the
        // field's default.
        return state.getTaskProgress().getFileProgress().getNewFileWithErrorCount();
    }

    public int getSerializedSize() {
        return state.getSerializedSize();
    }

    /** Adds the stored state to a dump of task states. */
    public void writeTo(MAINTENANCEAPI.DumpPersistentTaskStatesResponse.Builder builder) {
        // Adds the whole stored message, with every field it holds.
        builder.addTask(state);
    }

    public boolean isQueued() {
        return state.getTaskState() == State.QUEUED;
    }

    public boolean isScheduled() {
        return state.getTaskState() == State.SCHEDULED;
    }

    public boolean isCanceling() {
        return state.getTaskState() == State.CANCELING;
    }

    public boolean isFailed() {
        return state.getTaskState() == State.FAILED;
    }

    public boolean isRunning() {
        return state.getTaskState() == State.RUNNING;
    }

    /** Being preempted: the target stops it and it goes back to the queue. */
    public boolean isPausing() {
        return state.getTaskState() == State.PREEMPTING;
    }

    /** A stop was asked of the task at its target (preempting or canceling). */
    public boolean isRescheduled() {
        // A queued task, though it may run again, does not count here.
        return state.getTaskState() == State.PREEMPTING || state.getTaskState() == State.CANCELING;
    }

    public boolean isTerminated() {
        return isTerminal(state.getTaskState());
    }

    /** A queued task waits until the scheduler lets it run (see its latest scheduling reason). */
    public boolean isDeferred() {
        return state.getTaskState() == State.QUEUED;
    }

    public boolean isActive() {
        return isActive(state.getTaskState());
    }

    public boolean isInactive() {
        // True for queued and for terminal tasks alike.
        return !isActive();
    }

    @Override
    public String toString() {
        return getTaskType() + "@" + id + " " + getTaskState();
    }
}
