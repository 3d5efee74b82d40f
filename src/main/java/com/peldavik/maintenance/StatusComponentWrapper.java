package com.peldavik.maintenance;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MAINTENANCE;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.statusserver.TaskStatusPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The maintenance tasks a service runs, by task id: starts the tasks the registry hands over
 * (built by the service's {@link TaskFactory}), answers the registry's queries with their states
 * and stops them. An ended task is kept, so that the registry reads its final state, until it is
 * stopped or started again.
 */
public class StatusComponentWrapper {

    private final TaskStatusPage statusPage;
    private final TaskFactory taskFactory;
    private final Map<String, TaskExecution> tasks = new HashMap<>();

    public StatusComponentWrapper(TaskStatusPage statusPage, TaskFactory taskFactory) {
        this.statusPage = statusPage;
        this.taskFactory = taskFactory;
    }

    /**
     * Starts the task of the request; a task of the same id that is still running is left running.
     *
     * @throws ErrorResponseException INVALID_ARGUMENTS if this service does not run the task type
     */
    public void startTask(MAINTENANCE.StartTaskRequest request) throws ErrorResponseException {
        MAINTENANCEDATAMODEL.TaskDescriptor descriptor = request.getTaskDescriptor();
        // Checked before the lock, so an unsupported type never replaces a known task.
        if (!taskFactory.getSupportedTaskTypes().contains(descriptor.getTaskType())) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Task type %s is not supported by this service", descriptor.getTaskType());
        }
        TaskExecution execution;
        synchronized (this) {
            TaskExecution running = tasks.get(descriptor.getTaskId());
            // A repeated start of a running task is ignored. An ended task is replaced, and its
            // final state can no longer be queried.
            if (running != null && !isEnded(running)) {
                return;
            }
            // Built under the lock so two starts of one id cannot both create a task. If
            // createTask throws, the map is unchanged.
            execution = taskFactory.createTask(this, descriptor,
                    request.getContinuationCursor(), request.getContinuationProgress());
            tasks.put(descriptor.getTaskId(), execution);
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "starting maintenance task %s (%s)",
                descriptor.getTaskId(), descriptor.getTaskType());
        // Started only after the map entry exists, so a query right after this finds the task.
        statusPage.addTask(execution);
        execution.start();
    }

    /** The states of the known tasks among the requested ids; unknown ids are left out. */
    public synchronized Collection<MAINTENANCEDATAMODEL.TaskState> queryTask(
            MAINTENANCE.QueryTaskRequest request) {
        Collection<MAINTENANCEDATAMODEL.TaskState> states = new ArrayList<>();
        for (String taskId : request.getTaskIdList()) {
            TaskExecution execution = tasks.get(taskId);
            if (execution != null) {
                states.add(execution.getStatus().getTaskState());
            }
        }
        return states;
    }

    /**
     * Stops the task and returns its state; an ended task is forgotten.
     *
     * @throws ErrorResponseException ENTITY_NOT_FOUND if the task is unknown here
     */
    public MAINTENANCEDATAMODEL.TaskState stopTask(String taskId) throws ErrorResponseException {
        TaskExecution execution;
        synchronized (this) {
            // Only the lookup holds the lock; stop runs outside it, so queries and starts are not
            // held up while a task stops.
            execution = tasks.get(taskId);
        }
        if (execution == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Unknown task %s", taskId);
        }
        execution.stop();
        synchronized (this) {
            // Removed only if the task did end and no new start replaced the entry meanwhile. A
            // task still stopping stays known, so its final state can be queried later.
            if (isEnded(execution) && tasks.get(taskId) == execution) {
                tasks.remove(taskId);
            }
        }
        return execution.getStatus().getTaskState();
    }

    private static boolean isEnded(TaskExecution execution) {
        // Ended means the progress tracker is terminated, whatever the final state.
        return execution.getStatus().getProgressTracker().isTerminated();
    }
}
