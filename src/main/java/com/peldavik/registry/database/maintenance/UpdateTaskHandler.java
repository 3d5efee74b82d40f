package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.TaskId;
import com.peldavik.mrc.scrub.TaskTypes;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.registry.database.maintenance.client.MaintenanceTaskClientFactory;
import com.peldavik.registry.database.maintenance.client.MaintenanceTaskService;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Updates currently running tasks on a distinct target for status updates. */
public class UpdateTaskHandler implements TaskHandler {
    /**
     * One timer spans the whole batch query to a single target, not each task.
     */
    private static final LatencyHistogramMetric updateLatency =
            new LatencyHistogramMetric(
                    "/maintenance/update_task/latency",
                    "Latency for updating maintenance tasks from a single target.",
                    LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    private static final String updateTaskQualifier = "handler=UpdateTaskHandler";
    /**
     * Only running tasks that are bound to a target are polled for progress.
     */
    private static final Set updatableStates =
            Collections.unmodifiableSet(EnumSet.of(MAINTENANCEDATAMODEL.TaskState.State.RUNNING));

    private final MaintenanceTaskClientFactory targetDispatcher;

    public UpdateTaskHandler(MaintenanceTaskClientFactory targetDispatcher) {
        this.targetDispatcher = targetDispatcher;
    }

    @Override
    public String getMetricQualifier() {
        return updateTaskQualifier;
    }

    @Override
    public boolean isEligible(TaskRecord entry) {
        return updatableStates.contains(entry.getTaskState())
                && entry.hasRunningTarget();
    }

    @Override
    public void handleTasks(List taskIds) throws ErrorResponseException {
        // On success the timer is handed to the completion callback; on a non-fatal error it is
        // stopped in the catch block.
        BucketedTimer timer = updateLatency.startTimer();
        try {
            // A read-only snapshot is enough here; each record is read again in a transaction
            // before any update is written.
            SystemState systemState = SystemStateProvider.getCurrentSystemState();

            String target = null;
            Map taskIdMap = new HashMap<>();
            for (TaskId taskId : (List<TaskId>) taskIds) {
                TaskRecord entry = systemState.getTask(taskId);
                if (entry == null) {
                    // this task has been cleared
                    continue;
                }
                if (!isEligible(entry)) {
                    continue;
                }
                // The first eligible task fixes the target for the whole batch, and tasks on other
                // targets wait for a later call.
                if (target == null) {
                    target = entry.getRunningAtRpcTarget();
                } else if (!target.equals(entry.getRunningAtRpcTarget())) {
                    // skip all tasks that are not on the same target
                    continue;
                }

                assert !TaskTypes.isRootType(
                        entry.getTaskType())
                        : "metatasks must not be updated directly " + entry;
                assert isEligible(entry)
                        : "task cannot be handled by this handler " + entry;
                // Keys are the TaskId strings sent to the target, so answers can be mapped back to
                // TaskId values.
                taskIdMap.put(String.valueOf(taskId), taskId);
            }
            // If no task was eligible, target is still null and taskIdMap is empty, so no client
            // is created.
            if (target == null) {
                timer.stop();
                return;
            }
            MaintenanceTaskService client =
                    targetDispatcher.createTaskClient(target);
            TaskScraper.pendingRpcsGauge.increment();
            client.queryTask(
                    taskIdMap.keySet(),
                    createCallback(taskIdMap, target, timer));
        } catch (Exception caught) {
            // The system state read fails with an ErrorResponseException (thrown unchecked) while
            // it cannot be had; anything else is passed on.
            if (!(caught instanceof ErrorResponseException)) {
                throw caught;
            }
            ErrorResponseException e = (ErrorResponseException) caught;
            if (ErrorClassifier.isFatal(e)) {
                throw e;
            }
            // non-fatal errors are logged and otherwise ignored
            Logging.logMessage(
                    Logging.LEVEL_INFO,
                    this, "Updating maintenance tasks %s failed because %s", taskIds, e);
            timer.stop();
        }
    }

    /**
     * @param tasks - tasks that are supposed to be updated
     * @return the callback that handles the response of the query
     */
    private Callback createCallback(Map tasks, String target, BucketedTimer timer) {
        return new UpdateTaskCompletion(this, tasks, target, timer);
    }

    /**
     * Persist the update from a remote task (if successful).
     *
     * @return false if a fatal database error occurred.
     */
    private boolean updateRecordForTarget(TaskId taskId, MAINTENANCEDATAMODEL.TaskState state, String target) {
        try {
            try (CacheTransaction view =
                         SystemStateProvider.getSystemStateView()) {
                MaintenanceTask record = view.getTask(taskId);
                if (record == null) {
                    // this task has been cleared
                    return true;
                }
                if (!isEligible(record)) {
                    // the run status has already been reset
                    return true;
                }
                // A reply from a former target must not overwrite progress reported by the current
                // one.
                if (!record.getRunningAtRpcTarget().equals(target)) {
                    // record is running at a different target
                    return true;
                }
                // persist the update
                view.persist(record, record.updateState(state));
                view.commit();
            }
            return true;
        } catch (ErrorResponseException e) {
            // Only fatal errors return false; any other error is logged and counts as handled.
            if (ErrorClassifier.isFatal(e)) {
                return false;
            }
            Logging.logMessage(Logging.LEVEL_INFO, this, "Updating maintenance task '%s' failed because %s", taskId, e);
            return true;
        }
    }

    /**
     * @return false if a fatal database error occurred
     */
    final boolean clearTaskForTarget(TaskId taskId, String target) {
        try {
            try (CacheTransaction view =
                         SystemStateProvider.getSystemStateView()) {
                MaintenanceTask record = view.getTask(taskId);
                if (record == null) {
                    // this task has been cleared
                    return true;
                }
                if (!isEligible(record)) {
                    // the run status has already been reset
                    return true;
                }
                if (!record.getRunningAtRpcTarget().equals(target)) {
                    // record is running at a different target
                    return true;
                }
                // persist the cleared update
                view.persist(record, record.clearUpdate());
                view.commit();
            }
            return true;
        } catch (ErrorResponseException e) {
            if (ErrorClassifier.isFatal(e)) {
                return false;
            }
            Logging.logMessage(Logging.LEVEL_INFO, this, "Updating maintenance task '%s' failed because %s", taskId, e);
            return true;
        }
    }

    /**
     * Applies the states the target reported for the queried tasks; a queried task the target did
     * not report is no longer known there and is cleared. Stops at a fatal database error.
     */
    static class UpdateTaskCompletion
            extends Callback<Collection<MAINTENANCEDATAMODEL.TaskState>, RPC.RPCHeader.ErrorResponse> {
        private final UpdateTaskHandler handler;
        private final Map<String, TaskId> tasks;
        private final String target;
        private final BucketedTimer timer;

        UpdateTaskCompletion(UpdateTaskHandler handler, Map tasks, String target, BucketedTimer timer) {
            this.handler = handler;
            this.tasks = tasks;
            this.target = target;
            this.timer = timer;
        }

        @Override
        public void handle(Collection<MAINTENANCEDATAMODEL.TaskState> states) {
            TaskScraper.pendingRpcsGauge.decrement();
            try {
                Map<String, TaskId> unreported = new HashMap<>(tasks);
                for (MAINTENANCEDATAMODEL.TaskState state : states) {
                    TaskId taskId = unreported.remove(state.getTask().getTaskId());
                    if (taskId == null) {
                        continue;
                    }
                    if (!handler.updateRecordForTarget(taskId, state, target)) {
                        return;
                    }
                }
                for (TaskId taskId : unreported.values()) {
                    if (!handler.clearTaskForTarget(taskId, target)) {
                        return;
                    }
                }
            } finally {
                timer.stop();
            }
        }

        @Override
        public void onError(RPC.RPCHeader.ErrorResponse error) {
            TaskScraper.pendingRpcsGauge.decrement();
            timer.stop();
            Logging.logMessage(Logging.LEVEL_INFO, handler, "Querying maintenance tasks %s at %s failed because %s",
                    tasks.keySet(), target, error);
        }
    }
}
