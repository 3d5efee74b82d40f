package com.peldavik.db.task;

import com.peldavik.proto.Metrics;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.rpc.ErrorResponses;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs and keeps track of tasks, one task per database.
 */
public class TaskRunner {
    public static final ErrorEvent RUNNING_TASK_NAME =
            new ErrorEvent("/db/replication/running_task_name",
                    "Name of currently running database task, if any.");
    static final Metric RUNNING_TASKS =
            new Metric("/db/replication/running_tasks", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of currently running tasks");
    static final Counter2 TOTAL_TASKS =
            new Counter2("/db/replication/total_tasks", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Total number of tasks");
    static final Counter2 TOTAL_SUCCESSFUL_TASKS =
            new Counter2("/db/replication/total_successful_tasks", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Total number of successful tasks");
    static final Counter2 TOTAL_FAILED_TASKS =
            new Counter2("/db/replication/total_failed_tasks", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Total number of tasks with error");

    private static final String EMPTY_STRING = "";

    final ShardLocker executor;
    /**
     * Maps a database id to the last task scheduled or accepted for it, finished or not; one entry
     * per database.
     */
    final Map tasksByDatabase;
    /**
     * Set only under the instance lock; once true it never goes back, so every later schedule or
     * trySchedule aborts its task.
     */
    private boolean shutDown;

    public TaskRunner(ShardLocker executor) {
        this.executor = executor;
        this.tasksByDatabase = new ConcurrentHashMap();
    }

    /**
     * Registers the running-task and success/failure metrics under the keys of this database on the
     * given device (the runs of its tasks use the same). The total-tasks counter is not registered
     * here.
     */
    public void recordTaskMetrics(String databaseId, String taskName) {
        String[] metricKeys = DatabaseLogKeys.forTask(databaseId, taskName);
        RUNNING_TASK_NAME.set(String.join(",", metricKeys), EMPTY_STRING);
        RUNNING_TASKS.counter(String.join(",", metricKeys));
        TOTAL_SUCCESSFUL_TASKS.register(metricKeys);
        TOTAL_FAILED_TASKS.register(metricKeys);
    }

    /**
     * Schedules a task on the executor, replacing any task registered for the same database. If the
     * runner was shut down, the task is aborted and the callback fails.
     * 
     * @param callback notified when the task could not be scheduled.
     */
    public synchronized void schedule(final ReplicationTask task, Callback callback) {
        if (shutDown) {
            task.cancel("database system was shut down already");
            Logging.logMessage(Logging.LEVEL_INFO,
                    this,
                    "Could not schedule task %s because task runner was shut down.", task);
            callback.onFailure(ErrorResponses.internalError("Failed to schedule " + task.getTaskName()
                    + " for database " + task.getDatabaseName() + ": shutting down"));
            return;
        }
        // The new task replaces the old one in the map at once, even if the old task is still
        // running; the old task only gets a note and is not cancelled.
        ReplicationTask oldTask = (ReplicationTask) tasksByDatabase.put(task.getDatabaseName(), task);
        if (oldTask != null) {
            oldTask.addNote("New task has been scheduled: " + task.toString());
        }
        executor.lockShard(new TaskScheduleRunnable(this, task.getDatabaseName(), callback, task));
    }

    /**
     * Schedules a task on the executor unless another task is still running for the same database.
     * If the runner was shut down, the task is aborted.
     * 
     * @return true, if the task was scheduled.
     */
    public synchronized boolean trySchedule(ReplicationTask task) {
        if (shutDown) {
            task.cancel("database system was shut down already");
            Logging.logMessage(Logging.LEVEL_INFO,
                    this,
                    "Could not schedule task %s because task runner was shut down",
                    task);
            return false;
        }
        ReplicationTask oldTask = (ReplicationTask) tasksByDatabase.get(task.getDatabaseName());
        // Do not replace a task that has not finished yet.
        if (oldTask != null && !oldTask.isFinished()) {
            // A running task of the same class is turned away without a log line, so repeated
            // attempts of the same kind of task do not flood the log.
            if (!oldTask.getClass().equals(task.getClass())) {
                Logging.logMessage(
                        Logging.LEVEL_INFO,
                        this,
                        "(d:%s) Did not schedule task %s for database %s because task %s (d:%s) is running",
                        task.getDeviceId(), task, task.getDatabaseName(), oldTask, 
                        oldTask.getDeviceId());
            }
            return false;
        }
        // This put is not atomic with the get above; it relies on the method being synchronized,
        // together with schedule, for a consistent check and replace.
        tasksByDatabase.put(task.getDatabaseName(), task);
        runTask(task);
        return true;
    }

    private void runTask(final ReplicationTask task) {
        // The shard is locked while the priority-3 execution context is in effect; the scope
        // closes once the runnable has been handed over.
        try (ContextScope ctx = ExecutionContext.enterWithPriority(3)) {
            executor.lockShard(new TaskRunRunnable(this, task.getDatabaseName(), task));
        }
    }

    Callback createCompletionCallback(final String[] metricKeys) {
        return new TaskCompletionCallback(this, metricKeys);
    }

    /**
     * Only adds a note to an unfinished task; it does not cancel or fail the task. Unknown or
     * finished databases are ignored.
     */
    public void failTask(String databaseId, String errorMessage) {
        ReplicationTask current = (ReplicationTask) tasksByDatabase.get(databaseId);
        if (current == null || current.isFinished()) {
            return;
        }
        current.addNote(errorMessage);
    }

    /**
     * Cancels the task registered for the database, if any.
     */
    void cancelTask(String databaseId) {
        ReplicationTask current = (ReplicationTask) tasksByDatabase.get(databaseId);
        if (current == null) {
            return;
        }
        // Cancels even a task that has already finished; what cancel does in that case is left to
        // the task.
        current.cancel(null);
    }

    /**
     * @param databaseId the database ID of the task
     * @return the task registered for the database if it has not finished yet, otherwise null.
     */
    public ReplicationTask getRunningTask(String databaseId) {
        ReplicationTask current = (ReplicationTask) tasksByDatabase.get(databaseId);
        return (current == null || current.isFinished()) ? null : current;
    }

    public boolean isRunningTaskOf(String databaseId, String taskName) {
        ReplicationTask task = getRunningTask(databaseId);
        return task != null && task.getTaskName().equals(taskName);
    }

    /**
     * Returns a live view of the concurrent map's values, so it reflects later schedules and may
     * change while the caller iterates.
     */
    public Collection<ReplicationTask> getTasks() {
        return tasksByDatabase.values();
    }

    public synchronized void shutdown() {
        // The flag is set before tasks are cancelled, so no new task can be scheduled while this
        // loop runs; tasks stay in the map after cancellation.
        shutDown = true;
        for (ReplicationTask task : (Collection<ReplicationTask>) tasksByDatabase.values()) {
            task.addNote("database system is shutting down");
            task.cancel(null);
        }
    }
}
