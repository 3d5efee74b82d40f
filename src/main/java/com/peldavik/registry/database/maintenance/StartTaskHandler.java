/*
 * Starts eligible maintenance tasks on their targets and records where each one runs. For each id,
 * handleTasks reloads the task in a system state view and skips it if it is missing, is root-type,
 * is ineligible, or conflicts with a task already on the target. It then commits any pending
 * changes and sends a startTask RPC. StartTaskCompletion records the reported running target, or
 * sends a stop if the task changed meanwhile. The pending-RPC gauge is incremented before each
 * send and decremented in the matching callback.
 */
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
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.registry.database.maintenance.client.MaintenanceTaskClientFactory;
import com.peldavik.registry.database.maintenance.client.MaintenanceTaskService;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Instructs registered hosts to start eligible tasks. */
public class StartTaskHandler implements TaskHandler {
    /**
     * Measures each task from the start of its handling until it is skipped, fails to start, or
     * its start RPC completes.
     */
    private static final LatencyHistogramMetric startLatency =
            new LatencyHistogramMetric(
                    "/maintenance/start_task/latency",
                    "Latency for starting a maintenance task.",
                    LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    private static final String startTaskQualifier = "handler=StartTaskHandler";
    /**
     * Only SCHEDULED and RUNNING tasks are startable; a RUNNING task qualifies only while no
     * running target is recorded.
     */
    private static final Set startableStates =
            Collections.unmodifiableSet(
                    EnumSet.of(MAINTENANCEDATAMODEL.TaskState.State.SCHEDULED,
                            MAINTENANCEDATAMODEL.TaskState.State.RUNNING));

    private final MaintenanceTaskClientFactory targetDispatcher;

    public StartTaskHandler(MaintenanceTaskClientFactory targetDispatcher) {
        this.targetDispatcher = targetDispatcher;
    }

    @Override
    public String getMetricQualifier() {
        return startTaskQualifier;
    }

    /**
     * Requiring no running target means that once StartTaskCompletion records one, later rounds
     * pass the task over.
     */
    @Override
    public boolean isEligible(TaskRecord entry) {
        return startableStates.contains(entry.getTaskState())
                && !entry.hasRunningTarget();
    }

    @Override
    public void handleTasks(List taskIds) throws ErrorResponseException {
        for (TaskId taskId : (List<TaskId>) taskIds) {
            // One timer per task: it is handed to the callback once the RPC is sent, and stopped
            // locally on every skip or non-fatal error.
            BucketedTimer timer = startLatency.startTimer();
            try {
                try (CacheTransaction view =
                             SystemStateProvider.getSystemStateView()) {
                    // The task is reloaded inside the view because the id list may be stale; a
                    // task removed since then is skipped.
                    MaintenanceTask entry = view.getTask(taskId);
                    if (entry == null) {
                        timer.stop();
                        continue;
                    }

                    // sanity check eligibility
                    if (TaskTypes.isRootType(entry.getTaskType())
                            || !isEligible(entry)) {
                        timer.stop();
                        continue;
                    }

                    // make sure that this isn't going to create conflicts on the target
                    if (!entry.hasRunningTarget()) {
                        // Checks each task the view lists for this target; a single incompatible
                        // one ends the scan and postpones this start to a later round.
                        boolean hasConflicts = false;
                        for (TaskRecord existingEntry :
                                (Iterable<TaskRecord>) view.getTasksForTarget(entry.getTarget())) {
                            if (!entry.isCompatibleWith(existingEntry)) {
                                hasConflicts = true;
                                break;
                            }
                        }
                        if (hasConflicts) {
                            timer.stop();
                            continue;
                        }
                    }
                    if (entry.isDirty()) {
                        // persist the pending changes before contacting the target
                        view.persist(entry, entry.getUpdate());
                        // A failure while persisting or committing throws ErrorResponseException,
                        // so no start RPC is sent for an uncommitted state.
                        view.commit();
                    }
                    // A task about to start must have no end timestamp; this is checked only when
                    // assertions are enabled.
                    assert entry.getEndTimestampMs() == 0L
                            : entry;

                    MaintenanceTaskService client =
                            targetDispatcher.createTaskClient(entry.getTarget());
                    // Incremented before the send; StartTaskCompletion decrements it on success or
                    // error.
                    TaskScraper.pendingRpcsGauge.increment();
                    client.startTask(
                            entry.getTaskDescriptor(),
                            entry.getContinuationCursor(),
                            entry.getTaskProgress(),
                            createCallback(taskId, timer));
                }
            } catch (ErrorResponseException e) {
                // A fatal error ends the whole loop, so the remaining ids in this batch are not
                // handled.
                if (ErrorClassifier.isFatal(e)) {
                    throw e;
                }
                // this task failed to start, log and go on with the next one
                Logging.logMessage(Logging.LEVEL_INFO, this, "Starting maintenance task '%s' failed because %s", taskId, e);
                // No callback exists for this task, so its timer is stopped here.
                timer.stop();
            }
        }
    }

    /**
     * @param taskId - task that is supposed to be started
     * @return the callback that handles the response of the start request
     */
    private Callback createCallback(TaskId taskId, BucketedTimer timer) {
        return new StartTaskCompletion(this, taskId, timer);
    }

    /**
     * Asks the target that reported the task running to stop it; StartTaskCallback balances the
     * gauge increment.
     */
    private void sendStopToTarget(String target, TaskId taskId) {
        // Sending a stop task RPC
        TaskScraper.pendingRpcsGauge.increment();
        MaintenanceTaskService client =
                targetDispatcher.createTaskClient(target);
        client.stopTask(
                taskId.toString(), new StartTaskCallback(this));
    }

    /**
     * The target has started the task and answered with the RPC target it runs at: the task is
     * recorded as running there. If the task was removed or changed meanwhile, the target is asked
     * to stop it again.
     */
    static class StartTaskCompletion extends Callback<String, RPC.RPCHeader.ErrorResponse> {
        private final StartTaskHandler handler;
        private final TaskId taskId;
        private final BucketedTimer timer;

        StartTaskCompletion(StartTaskHandler handler, TaskId taskId, BucketedTimer timer) {
            this.handler = handler;
            this.taskId = taskId;
            this.timer = timer;
        }

        @Override
        public void handle(String runningAtRpcTarget) {
            // Balances the increment made before startTask, whatever happens next.
            TaskScraper.pendingRpcsGauge.decrement();
            try (CacheTransaction view = SystemStateProvider.getSystemStateView()) {
                MaintenanceTask entry = view.getTask(taskId);
                // The task vanished or became ineligible, for example because a running target was
                // already recorded. The target is told to stop the task so it does not run without
                // a record.
                if (entry == null || !handler.isEligible(entry)) {
                    handler.sendStopToTarget(runningAtRpcTarget, taskId);
                    return;
                }
                // After setRunning commits, isEligible is false for this task, so it is not
                // started again.
                view.persist(entry, entry.setRunning(runningAtRpcTarget));
                view.commit();
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_INFO, handler, "Recording the start of maintenance task '%s' failed because %s", taskId, e);
            } finally {
                // Stops the timer on every exit, including the stop path and a failed commit.
                timer.stop();
            }
        }

        @Override
        public void onError(RPC.RPCHeader.ErrorResponse error) {
            // the task stays scheduled and is started again in a later round
            TaskScraper.pendingRpcsGauge.decrement();
            // The timer ends at the failure, so the recorded latency covers failed attempts too.
            timer.stop();
            Logging.logMessage(Logging.LEVEL_INFO, handler, "Starting maintenance task '%s' failed because %s", taskId, error);
        }
    }
}
