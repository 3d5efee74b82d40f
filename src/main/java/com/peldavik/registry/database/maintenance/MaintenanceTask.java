package com.peldavik.registry.database.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.systemstate.TaskRecord;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Task record of a transaction that can be changed: each state change returns the
 * {@link ProgressDeltaUtil change} it brings to the progress of the task's root task, and the
 * changed record is written by {@link TaskRecordStore#persistTask}.
 */
public class MaintenanceTask extends TaskRecord {

    /** Types that run beside each other at one target (TaskScheduler's NON_DUPLICATE_TYPES). */
    private static final Set<TaskType> PARALLEL_TYPES = Collections.unmodifiableSet(EnumSet.of(
            TaskType.MAKE_DEVICE, TaskType.COPY_FILES, TaskType.DELETE_FILES_IN_VOLUME));

    /** The record as it was read. */
    private final PersistentTaskState original;
    /** Changes made since the last persist, not yet handed to the transaction. */
    private ProgressDeltaUtil update;
    /** Resume position reported by the target, passed on when the task is started again. */
    private ByteString continuationCursor = ByteString.EMPTY;

    public MaintenanceTask(PersistentTaskState state) {
        super(state);
        this.original = state;
    }

    public TaskId getTaskId() {
        return getId();
    }

    public String getPrimaryKey() {
        return getId().toString();
    }

    /** @return true if the record differs from the one read */
    public boolean isChanged() {
        return !original.equals(getTaskStateProto());
    }

    /** @return true if the record or its progress has changes to write */
    public boolean isDirty() {
        return isChanged() || (update != null && !update.isEmpty());
    }

    /** @return the changes since the last call (null if none); they count as handed over */
    public ProgressDeltaUtil getUpdate() {
        ProgressDeltaUtil pending = update;
        update = null;
        return pending;
    }

    public PersistentTaskState toPersistentState() {
        return getTaskStateProto();
    }

    public ByteString getContinuationCursor() {
        return continuationCursor;
    }

    /** A task not yet ended. */
    public boolean isUnfinished() {
        return !isTerminated();
    }

    /** A queued task held back by the user. */
    public boolean isSuspended() {
        return isQueued()
                && getLatestSchedulingReason() == PersistentTaskState.SchedulingReason.USER_ACTION;
    }

    /** A stop was asked of the running task: it ends canceled, or goes back to the queue. */
    public boolean isCancelable() {
        return getTaskState() == State.CANCELING || getTaskState() == State.PREEMPTING;
    }

    public boolean isFailable() {
        return !isTerminated();
    }

    /**
     * Only one active task runs at a target (but the types the scheduler lets run side by side);
     * a task is compatible with itself and with tasks that are not active.
     */
    public boolean isCompatibleWith(TaskRecord other) {
        return other.getId().equals(getId())
                || !other.isActive()
                || (PARALLEL_TYPES.contains(getTaskType())
                        && PARALLEL_TYPES.contains(other.getTaskType()));
    }

    public void setSchedulingReason(PersistentTaskState.SchedulingReason reason) {
        change(getTaskStateProto().toBuilder().setLatestSchedulingReason(reason));
    }

    /** A queued root task becomes scheduled; its sub tasks are scheduled on their own. */
    public ProgressDeltaUtil activate() {
        change(getTaskStateProto().toBuilder().setTaskState(State.SCHEDULED));
        return getUpdate();
    }

    /** The scheduler lets the queued task run: it is scheduled for its target. */
    public ProgressDeltaUtil start() {
        PersistentTaskState.Builder builder = getTaskStateProto().toBuilder()
                .setTaskState(State.SCHEDULED)
                .clearLatestSchedulingReason();
        if (builder.getTaskProgress().getBeginTimestampMs() == 0L) {
            builder.getTaskProgressBuilder().setBeginTimestampMs(Clock.currentTimeMillis());
        }
        change(builder);
        return getUpdate();
    }

    /** The target has started the task: it runs there. */
    public ProgressDeltaUtil setRunning(String rpcTarget) {
        change(getTaskStateProto().toBuilder()
                .setTaskState(State.RUNNING)
                .setRunningAtRpcTarget(rpcTarget));
        return getUpdate();
    }

    /**
     * Takes the task back to the queue for the given reason: a task running at a target is
     * preempting until the target has stopped it. Without keepFullProgress its progress is
     * dropped (it starts over), else only its lost, filtered-out and error counts.
     */
    public ProgressDeltaUtil stop(PersistentTaskState.SchedulingReason reason,
                                  boolean keepFullProgress) {
        PersistentTaskState.Builder builder = getTaskStateProto().toBuilder()
                .setTaskState(hasRunningTarget() ? State.PREEMPTING : State.QUEUED)
                .setLatestSchedulingReason(reason)
                .setTaskProgress(ProgressDeltaUtil.reverse(getTaskProgress(), keepFullProgress));
        if (!keepFullProgress) {
            continuationCursor = ByteString.EMPTY;
        }
        change(builder);
        return getUpdate();
    }

    /**
     * The target has stopped the task: a preempted task goes back to the queue, any other ends
     * canceled.
     */
    public ProgressDeltaUtil cancel(PersistentTaskState.SchedulingReason reason) {
        PersistentTaskState.Builder builder = getTaskStateProto().toBuilder();
        if (getTaskState() == State.PREEMPTING) {
            builder.setTaskState(State.QUEUED);
        } else {
            builder.setTaskState(State.CANCELED);
            builder.getTaskProgressBuilder().setEndTimestampMs(Clock.currentTimeMillis());
        }
        if (reason != null) {
            builder.setLatestSchedulingReason(reason);
        }
        change(builder);
        return getUpdate();
    }

    /**
     * An ended task goes back to the queue (resumed or retried by the user): its progress is kept
     * but its lost, filtered-out and error counts, which are counted again when it runs.
     */
    public ProgressDeltaUtil requeue() {
        PersistentTaskState.Builder builder = getTaskStateProto().toBuilder()
                .setTaskState(State.QUEUED)
                .clearLatestSchedulingReason()
                .setTaskProgress(ProgressDeltaUtil.reverse(getTaskProgress(), true));
        builder.getTaskProgressBuilder().clearEndTimestampMs();
        change(builder);
        return getUpdate();
    }

    public ProgressDeltaUtil fail() {
        PersistentTaskState.Builder builder = getTaskStateProto().toBuilder()
                .setTaskState(State.FAILED);
        builder.getTaskProgressBuilder().setEndTimestampMs(Clock.currentTimeMillis());
        change(builder);
        return getUpdate();
    }

    /** Fails the task with the given message as its error. */
    public ProgressDeltaUtil fail(String errorMessage) {
        PersistentTaskState.Builder builder = getTaskStateProto().toBuilder();
        builder.getTaskProgressBuilder().setErrorMessage(errorMessage);
        change(builder);
        return fail();
    }

    public void clearRunningTarget() {
        change(getTaskStateProto().toBuilder().clearRunningAtRpcTarget());
    }

    /** The target no longer knows the task: the task is no longer running there. */
    public ProgressDeltaUtil clearUpdate() {
        clearRunningTarget();
        return getUpdate();
    }

    /**
     * Takes the state reported by the target: its progress and cursor, and its state while the
     * task is scheduled or running; a stop asked locally stays until the target reports an end.
     */
    public ProgressDeltaUtil updateState(MAINTENANCEDATAMODEL.TaskState remote) {
        PersistentTaskState.Builder builder = getTaskStateProto().toBuilder();
        if (remote.hasProgress()) {
            builder.setTaskProgress(remote.getProgress());
        }
        if (remote.hasContinuationCursor()) {
            continuationCursor = remote.getContinuationCursor();
        }
        State local = getTaskState();
        State reported = remote.getTaskState();
        if (isTerminated() || local == State.QUEUED) {
            // the local outcome stands
        } else if (local == State.SCHEDULED || local == State.RUNNING) {
            builder.setTaskState(reported);
        } else if (reported == State.FINISHED || reported == State.FAILED) {
            builder.setTaskState(reported);
        } else if (reported == State.CANCELED) {
            builder.setTaskState(local == State.PREEMPTING ? State.QUEUED : State.CANCELED);
        }
        if (isTerminal(builder.getTaskState()) && builder.getTaskProgress().getEndTimestampMs() == 0L) {
            builder.getTaskProgressBuilder().setEndTimestampMs(Clock.currentTimeMillis());
        }
        change(builder);
        return getUpdate();
    }

    /**
     * Adds the change of one of this root task's sub tasks to this task's progress; once all its sub
     * tasks have ended, the root task ends: finished if they all finished, else failed.
     */
    public void addSubTaskProgress(ProgressDeltaUtil subTaskUpdate) {
        PersistentTaskState.Builder builder = getTaskStateProto().toBuilder()
                .setTaskProgress(subTaskUpdate.applyTo(getTaskProgress()));
        MAINTENANCEDATAMODEL.SuperTaskProgress subTasks = builder.getTaskProgress().getSuperTaskProgress();
        int count = getTaskDescriptor().getSubTaskIdCount();
        if (count > 0 && !isTerminated() && subTasks.getSubTaskProcessed() == count) {
            builder.setTaskState(subTasks.getTasksOk() == count ? State.FINISHED : State.FAILED);
            builder.getTaskProgressBuilder().setEndTimestampMs(Clock.currentTimeMillis());
        }
        change(builder);
    }

    /** A new queued sub task of this root task with the given descriptor, owned as this task is. */
    public MaintenanceTask newSubTask(MAINTENANCEDATAMODEL.TaskDescriptor descriptor) {
        // made from the bare descriptor, so that the record counts as changed and is written
        MaintenanceTask task = new MaintenanceTask(PersistentTaskState.newBuilder().setTaskDescriptor(descriptor).build());
        task.setState(getTaskStateProto().toBuilder().setTaskDescriptor(descriptor).setTaskState(State.QUEUED)
                .clearTaskProgress().clearLatestSchedulingReason()
                .setLastUpdateTimestampMs(Clock.currentTimeMillis()).build());
        return task;
    }

    /** The root task's sub tasks, just made (queued): their ids are recorded, and counted as queued. */
    public void setSubTasks(List<String> subTaskIds) {
        PersistentTaskState.Builder builder = getTaskStateProto().toBuilder();
        builder.getTaskDescriptorBuilder().addAllSubTaskId(subTaskIds);
        MAINTENANCEDATAMODEL.SuperTaskProgress.Builder subTasks =
                builder.getTaskProgressBuilder().getSuperTaskProgressBuilder();
        subTasks.setSubTaskQueued(subTasks.getSubTaskQueued() + subTaskIds.size());
        change(builder);
    }

    /** Stores the new record and keeps the change it makes until {@link #getUpdate()}. */
    private void change(PersistentTaskState.Builder builder) {
        PersistentTaskState before = getTaskStateProto();
        builder.setLastUpdateTimestampMs(Clock.currentTimeMillis());
        PersistentTaskState after = builder.build();
        setState(after);
        ProgressDeltaUtil delta = new ProgressDeltaUtil(
                before.getTaskState(), before.getTaskProgress(),
                after.getTaskState(), after.getTaskProgress(), getPrimaryKey());
        update = update == null ? delta : update.merge(delta);
    }

    @Override
    public String toString() {
        return super.toString() + (isChanged() ? " (changed)" : "");
    }
}
