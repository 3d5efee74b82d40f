package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.RPC;
import com.peldavik.registry.database.maintenance.MaintenanceTask;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.SystemStateProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The task changes the registry's task API asks for, each made in one system state transaction and
 * audited as the requesting user: a new task is queued (the task scheduler starts it), a canceled
 * task that a target still runs is stopped there by the task scraper, a resumed (canceled) or
 * retried (failed) task goes back to the queue, and an ended task is removed. A change of a root
 * task applies to its sub tasks too.
 */
public class DeviceStatusUpdater {

    /**
     * The task is owned by the requesting user; the task and its audit entry are committed in one
     * transaction.
     */
    public TaskId scheduleTask(MAINTENANCEDATAMODEL.TaskDescriptor descriptor, ByteString user,
                               ByteString comment) throws ErrorResponseException {
        try (CacheTransaction transaction = SystemStateProvider.getSystemStateView()) {
            MaintenanceTask task = transaction.addTask(descriptor.toBuilder(),
                    PersistentTaskState.OwnerType.USER, user);
            audit(transaction, user, "Start " + descriptor.getTaskType(), task.getTaskId(), comment);
            transaction.commit();
            return task.getTaskId();
        }
    }

    /**
     * Cancels the task; force (remove partial data) is audited, the target's stop call has no
     * such flag.
     */
    public void cancelTask(TaskId taskId, ByteString user, ByteString comment, boolean force)
            throws ErrorResponseException {
        try (CacheTransaction transaction = SystemStateProvider.getSystemStateView()) {
            for (MaintenanceTask task : family(transaction, taskId)) {
                // Only tasks not ended or failed are canceled; the others in the family are left
                // as they are, and the cancel is audited anyway.
                if (task.isUnfinished() || task.isFailed()) {
                    transaction.persist(task, task.cancel(PersistentTaskState.SchedulingReason.USER_ACTION));
                }
            }
            // The audit names only the given id, even when sub tasks were canceled with it.
            audit(transaction, user, force ? "Cancel (remove partial data)" : "Cancel", taskId, comment);
            transaction.commit();
        }
    }

    /** Removes an ended task (with its sub tasks); a task not ended must be stopped first. */
    public void deleteTask(TaskId taskId, ByteString user, ByteString comment) throws ErrorResponseException {
        try (CacheTransaction transaction = SystemStateProvider.getSystemStateView()) {
            List<MaintenanceTask> tasks = family(transaction, taskId);
            // Every task of the family is checked before any is removed, so a refused removal
            // leaves the whole family in place.
            for (MaintenanceTask task : tasks) {
                // A task whose target still runs is refused, even if its record says it ended.
                if (task.isUnfinished() || task.hasRunningTarget()) {
                    throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                            "Task " + task.getTaskId() + " must be stopped before it can be removed");
                }
            }
            for (MaintenanceTask task : tasks) {
                transaction.removeTask(task.getTaskId());
            }
            audit(transaction, user, "Remove", taskId, comment);
            transaction.commit();
        }
    }

    /** Queues a canceled task again, its progress kept. */
    public void resumeTask(TaskId taskId, ByteString user, ByteString comment) throws ErrorResponseException {
        requeue(taskId, State.CANCELED, "Resume", user, comment);
    }

    /** Queues a failed task again (or one that finished with errors), its progress kept. */
    public void retryTask(TaskId taskId, ByteString user, ByteString comment) throws ErrorResponseException {
        requeue(taskId, State.FAILED, "Retry", user, comment);
    }

    private void requeue(TaskId taskId, State from, String action, ByteString user, ByteString comment)
            throws ErrorResponseException {
        try (CacheTransaction transaction = SystemStateProvider.getSystemStateView()) {
            // Family tasks not in the from state are skipped, without error.
            for (MaintenanceTask task : family(transaction, taskId)) {
                // a root task that finished with errors of its sub tasks is retried with them
                if (task.getTaskState() == from || (from == State.FAILED && task.isRootTask()
                        && task.getTaskState() == State.FINISHED)) {
                    transaction.persist(task, task.requeue());
                }
            }
            audit(transaction, user, action, taskId, comment);
            transaction.commit();
        }
    }

    /** The task, then its sub tasks if it is a root task. */
    private static List<MaintenanceTask> family(CacheTransaction transaction, TaskId taskId)
            throws ErrorResponseException {
        MaintenanceTask task = transaction.getTask(taskId);
        // An unknown id is an error, while unknown sub task ids are skipped below.
        if (task == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Task " + taskId + " does not exist");
        }
        List<MaintenanceTask> tasks = new ArrayList<>();
        tasks.add(task);
        // Only one level is collected: sub tasks of sub tasks are not added.
        if (task.isRootTask()) {
            for (String subTaskId : task.getSubTaskIdList()) {
                MaintenanceTask subTask = transaction.getTask(TaskId.parse(subTaskId));
                if (subTask != null) {
                    tasks.add(subTask);
                }
            }
        }
        return tasks;
    }

    private static void audit(CacheTransaction transaction, ByteString user, String action, TaskId taskId,
                              ByteString comment) {
        // The action text repeats the id, e.g. "Remove (0000000007)"; the subject is the id
        // string.
        transaction.recordAuditEvent(user, action + " (" + taskId + ")", DIRDATAMODEL.AuditEvent.SubjectType.TASK,
                taskId.toString(), comment);
    }
}
