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
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.maintenance.client.MaintenanceTaskClientFactory;
import com.peldavik.registry.database.maintenance.client.MaintenanceTaskService;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Instructs registered hosts to stop/cancel running tasks. */
public class StopTaskHandler implements TaskHandler {
    /**
     * Measured per task from the record read until the stop completion or an error path stops the
     * timer.
     */
    private static final LatencyHistogramMetric stopLatency =
            new LatencyHistogramMetric(
                    "/maintenance/stop_task/latency",
                    "Latency for stopping a maintenance task.",
                    LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    private static final String stopTaskQualifier = "handler=StopTaskHandler";
    /**
     * Stopping covers tasks that are being wound down and tasks that already ended, as long as a
     * target still claims them.
     */
    private static final Set stoppableStates =
            Collections.unmodifiableSet(
                    EnumSet.of(
                            MAINTENANCEDATAMODEL.TaskState.State.CANCELING,
                            MAINTENANCEDATAMODEL.TaskState.State.PREEMPTING,
                            MAINTENANCEDATAMODEL.TaskState.State.CANCELED,
                            MAINTENANCEDATAMODEL.TaskState.State.FINISHED,
                            MAINTENANCEDATAMODEL.TaskState.State.FAILED));

    private final MaintenanceTaskClientFactory targetDispatcher;

    public StopTaskHandler(MaintenanceTaskClientFactory targetDispatcher) {
        this.targetDispatcher = targetDispatcher;
    }

    @Override
    public String getMetricQualifier() {
        return stopTaskQualifier;
    }

    @Override
    public boolean isEligible(TaskRecord entry) {
        return stoppableStates.contains(entry.getTaskState())
                && entry.hasRunningTarget();
    }

    /**
     * Stop errors of these types are temporary, so a later stop attempt on the same target may
     * succeed.
     */
    static final Set retryableErrorTypes =
            Collections.unmodifiableSet(
                    EnumSet.of(RPC.ErrorType.NETWORK_ERROR, RPC.ErrorType.RPC_TARGET_DOES_NOT_EXIST,
                            RPC.ErrorType.DEVICE_NOT_AVAILABLE));

    @Override
    public void handleTasks(List taskIds) throws ErrorResponseException {
        for (TaskId taskId : (List<TaskId>) taskIds) {
            MetricTimer timer = stopLatency.startTimer();
            try {
                try (CacheTransaction view =
                             SystemStateProvider.getSystemStateView()) {
                    // retrieve the current local record, and then verify that we want to update the task
                    MaintenanceTask entry = view.getTask(taskId);
                    if (entry == null) {
                        // the task has been removed, just ignore it
                        timer.stop();
                        continue;
                    }
                    if (!isEligible(entry)) {
                        timer.stop();
                        continue;
                    }

                    // Meta tasks have no remote side, so their state changes are made on the
                    // record and no request is sent.
                    if (TaskTypes.isRootType(entry.getTaskType())) {
                        // The meta tasks runs on the same host, bypassing the RPC interface.
                        ProgressDeltaUtil delta = null;
                        if (entry.isTerminated()) {
                            entry.clearRunningTarget();
                        } else if (entry.getSubTaskIdList().isEmpty()) {
                            // shut down the meta task, if it has no subtasks left
                            if (entry.isCancelable()) {
                                delta = entry.cancel(null);
                            } else if (entry.isFailable()) {
                                delta = entry.fail();
                            }
                        }
                        view.persist(entry, delta);
                        view.commit();
                        timer.stop();
                        continue;
                    }

                    // Commits before the remote call, so the remote stop never races uncommitted
                    // local changes.
                    view.commit();

                    assert entry.hasRunningTarget()
                            : entry;
                    // ask the target to stop the running task
                    MaintenanceTaskService client =
                            targetDispatcher.createTaskClient(
                                    entry.getRunningAtRpcTarget());
                    // Balanced by the decrement in the stop completion callback.
                    TaskScraper.pendingRpcsGauge.increment();
                    client.stopTask(
                            String.valueOf(taskId),
                            createCallback(taskId, timer));

                }
            } catch (ErrorResponseException e) {
                // Fatal errors abort the batch; other errors only skip this task.
                if (ErrorClassifier.isFatal(e)) {
                    throw e;
                }
                // this task failed to stop
                Logging.logMessage(Logging.LEVEL_INFO, this, "Stopping maintenance task '%s' failed because %s", taskId, e);
                timer.stop();
            }
        }
    }

    /**
     * @param taskId - task that is supposed to be stopped
     * @return the callback that handles the response of the stop request
     */
    private Callback createCallback(TaskId taskId, MetricTimer timer) {
        return new StopTaskCompletion(this, taskId, timer);
    }

    /**
     * Applies the final remote state to the task, without persisting the update.
     *
     * @param entry - record that wants to update, locally used
     * @param state - remote (possibly outdated) version of entry
     */
    private static ProgressDeltaUtil finalizeTask(
            MaintenanceTask entry, MAINTENANCEDATAMODEL.TaskState state) {
        // A null state is treated like a remote cancel: the task is canceled if it can be,
        // otherwise failed.
        if (state == null || state.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.CANCELED) {
            // no remote state, or the remote task was canceled: the target no longer runs it
            entry.clearRunningTarget();
            if (entry.isCancelable()) {
                return entry.cancel(null);
            } else if (entry.isFailable()) {
                return entry.fail();
            }
        }

        // After that step the task must have ended either locally or remotely; otherwise state
        // would be dereferenced as a live task.
        assert entry.isTerminated()
                || TaskRecord.isTerminal(state.getTaskState())
                : entry + " < " + state;

        // The running target is cleared in every path that reaches this point, before the remote
        // state is applied.
        entry.clearRunningTarget();

        // Without a remote state there is no progress to merge, so no delta is returned.
        if (state == null) {
            // task can be finalized
            return null;
        } else {
            return entry.updateState(state);
        }
    }

    /**
     * Applies the last state the target reported for the stopped task. A stop the target failed
     * with a temporary error is tried again in a later round; any other failure means the target
     * no longer runs the task, which is then finalized without a remote state.
     */
    static class StopTaskCompletion
            extends Callback<MAINTENANCEDATAMODEL.TaskState, RPC.RPCHeader.ErrorResponse> {
        private final StopTaskHandler handler;
        private final TaskId taskId;
        private final MetricTimer timer;

        StopTaskCompletion(StopTaskHandler handler, TaskId taskId, MetricTimer timer) {
            this.handler = handler;
            this.taskId = taskId;
            this.timer = timer;
        }

        @Override
        public void handle(MAINTENANCEDATAMODEL.TaskState state) {
            TaskScraper.pendingRpcsGauge.decrement();
            try {
                finalizeRecord(state);
            } finally {
                timer.stop();
            }
        }

        @Override
        public void onError(RPC.RPCHeader.ErrorResponse error) {
            TaskScraper.pendingRpcsGauge.decrement();
            try {
                if (retryableErrorTypes.contains(error.getErrorType())) {
                    Logging.logMessage(Logging.LEVEL_INFO, handler, "Stopping maintenance task '%s' failed because %s", taskId, error);
                    return;
                }
                finalizeRecord(null);
            } finally {
                timer.stop();
            }
        }

        private void finalizeRecord(MAINTENANCEDATAMODEL.TaskState state) {
            try (CacheTransaction view = SystemStateProvider.getSystemStateView()) {
                MaintenanceTask entry = view.getTask(taskId);
                if (entry == null || !handler.isEligible(entry)) {
                    // the task has been removed or its run status was reset meanwhile
                    return;
                }
                view.persist(entry, finalizeTask(entry, state));
                view.commit();
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_INFO, handler, "Finalizing maintenance task '%s' failed because %s", taskId, e);
            }
        }
    }
}
