package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.Metrics;
import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.TaskId;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.Gauge3;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.metrics.Metric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState.SchedulingReason;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.registry.database.DatabaseListener;

import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Scrapes TaskStorage and dispatches the found tasks to one of the
 * TaskHandler classes.
 */
public class TaskScraper implements DatabaseListener {
    /**
     * Scraper tag constant.
     */
    public final static ByteString TASK_SCRAPER_TAG = ByteString.copyFromUtf8("TaskScraper");

    /**
     * Qualifier for the latency of TaskScheduler.refreshTasks() at the start of each round.
     */
    private final static String SCHEDULER_HANDLER_TAG = "handler=TaskScheduler";
    /**
     * Qualifier for the latency of a whole round, from its start until endScrapeRound() stops the
     * timer.
     */
    private final static String SUM_HANDLER_TAG = "handler=sum";
    /**
     * Configures how fast we query tasks.
     */
    public static final TimeConstant TASK_QUERY_INTERVAL = new TimeConstant("registry.taskQueryInterval",
            10L, TimeUnit.SECONDS);

    public static final String TASK_ID_KEY = "task-id";
    public static final String TASK_TYPE_KEY = "task-type";

    /**
     * How many task scrapes RPCs are currently running.
     */
    final static Gauge3 pendingRpcsGauge = new Gauge3(
            "/maintenance/task_scraper/pending_rpcs",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of currently pending TaskHandler RPCs");

    /**
     * Counts task update RPCs that were rejected locally because the client
     * send queue was full.
     */
    final static Counter3 rpcQueueFullCounter = new Counter3(
            "/maintenance/task_scraper/rpc_client_queue_full_counter",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number task update RPCs rejected locally because of a full RPC client send queue");

    /**
     * Tag prefixes, so a tag reads as "task-id=<id>" and "task-type=<type name>".
     */
    private static final String TASK_ID_PREFIX = TASK_ID_KEY + '=';
    private static final String TASK_TYPE_PREFIX = TASK_TYPE_KEY + '=';

    /**
     * Metric that indicates that a task is stuck processing.
     */
    private static final Metric stalledTasksMetric = new Metric(
            "/maintenance/task_stalled",
            Metrics.MetricDescription.Unit.MILLISECONDS,
            "Maintenance tasks that did not make any progress recently");

    /**
     * Metric that indicates that a task failed.
     */
    private static final Metric failedTasksMetric = new Metric(
            "/maintenance/task_failed",
            Metrics.MetricDescription.Unit.MILLISECONDS,
            "Maintenance tasks that were aborted due to errors");

    /**
     * Counts the started scrape rounds.
     */
    final static Counter3 roundsStartedCounter = new Counter3(
            "/maintenance/task_scraper/rounds_started",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of task state scrape rounds started");

    /**
     * The counter is increased whenever a task scrape is started, but the
     * current RPC has not been processed yet.
     */
    final static Counter3 roundsSkippedCounter = new Counter3(
            "/maintenance/task_scraper/rounds_skipped",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of task state scrape rounds skipped due to pending RPCs");

    /**
     * Counts the finished scrape rounds.
     */
    private static final Counter3 roundsFinishedCounter = new Counter3(
            "/maintenance/task_scraper/rounds_finished",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of task state scrape rounds finished");

    /**
     * In case of an error we record its text here.
     */
    final static ErrorEvent latestErrorMetric = new ErrorEvent(
            "/maintenance/task_scraper/latest_error",
            "Last seen error message, causing a scrap round skip");

    /**
     * Written to latestErrorMetric on construction, so the error event reads "none" until a round
     * fails.
     */
    private final static String INITIAL_ERROR = "none";

    /**
     * Tracks when the last round was completed.
     */
    private final static Gauge3 lastRoundFinishedTimestamp = new Gauge3(
            "/maintenance/task_scraper/last_round_finished_timestamp",
            Metrics.MetricDescription.Unit.MILLISECONDS,
            "Timestamp of the last successful task scrape round");

    /**
     * Latencies per handler.
     */
    private final static LatencyMetric handlerLatencyMetric = new LatencyMetric(
            "/maintenance/task_scraper/handler_latency",
            "Latencies for actions sharded by handler taken by the task scraper",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    /**
     * Increased when a root task requires an additional clean up step during
     * scraper initialization.
     */
    private static final Counter3 rootTaskCleanupCounter = new Counter3(
            "/maintenance/task_scraper/root_task_cleanup",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of incidents where a root task required an additional cleanup " +
                    "step - only performed during scraper initialization");

    /**
     * Schedules maintenance tasks at the start of every round.
     */
    final TaskScheduler scrapeScheduler;

    /**
     * Loads task IDs from the task storage.
     */
    final TaskRecordStore taskStore;

    /**
     * Handlers the scraped tasks are dispatched to.
     */
    final StartTaskHandler startTaskHandler;
    /**
     * Dispatch tries the start, update and stop handlers in this order; settingsHandler appears
     * only in the assertions and in its latency tracker, and never receives tasks.
     */
    final UpdateTaskHandler updateTaskHandler;
    final StopTaskHandler stopTaskHandler;
    final Settings settingsHandler;

    /**
     * Latency trackers.
     */
    final LatencyMetricInstance sumLatencyTracker;
    /**
     * One latency instance per handler, each keyed by the qualifier the handler itself supplies.
     */
    final LatencyMetricInstance schedulerLatencyTracker;
    final LatencyMetricInstance startLatencyTracker;
    final LatencyMetricInstance updateLatencyTracker;
    final LatencyMetricInstance stopLatencyTracker;
    final LatencyMetricInstance settingsLatencyTracker;

    /**
     * Executor that runs the scrape rounds.
     */
    final ScheduledExecutorService executor;

    /**
     * Runnables that run a single round.
     */
    final Runnable scrapeRoundTask;
    /**
     * Runs one batch of task ids and then queues itself again for the next batch, until a batch
     * comes back empty.
     */
    final Runnable dispatchTask;
    /**
     * Runs once a round has no more task ids left to dispatch.
     */
    final Runnable idleTask;

    /**
     * Set while a scrape round runs. Contains the current batch of task ids
     * we look at.
     */
    List rootTaskIds;

    /**
     * Times the running scrape round; set while a round is in progress so
     * that no two rounds are merged together.
     */
    MetricTimer roundLock;

    /**
     * While started, this task is filled with the periodic scrape task.
     */
    private ScheduledFuture scrapeFuture;

    /**
     * Becomes true as soon as all root tasks have been checked once. A root
     * task whose sub tasks are all terminated is cleaned up by the scraper.
     */
    volatile boolean rootTasksCollected;

    /**
     * Builds the scraper without starting it; scraping starts only once onPrimaryChanged(true) is
     * received.
     */
    public TaskScraper(
            TaskRecordStore taskStore,
            TaskScheduler taskScheduler,
            StartTaskHandler startTaskHandler,
            UpdateTaskHandler updateTaskHandler,
            StopTaskHandler stopTaskHandler,
            Settings settingsHandler,
            ScheduledExecutorService executor) {

        this.taskStore = taskStore;
        this.executor = executor;
        this.scrapeScheduler = taskScheduler;
        this.startTaskHandler = startTaskHandler;
        this.updateTaskHandler = updateTaskHandler;
        this.stopTaskHandler = stopTaskHandler;
        this.settingsHandler = settingsHandler;

        sumLatencyTracker = handlerLatencyMetric.instanceFor(SUM_HANDLER_TAG);
        schedulerLatencyTracker = handlerLatencyMetric.instanceFor(SCHEDULER_HANDLER_TAG);
        startLatencyTracker = handlerLatencyMetric.instanceFor(startTaskHandler.getMetricQualifier());
        updateLatencyTracker = handlerLatencyMetric.instanceFor(updateTaskHandler.getMetricQualifier());
        stopLatencyTracker = handlerLatencyMetric.instanceFor(stopTaskHandler.getMetricQualifier());
        settingsLatencyTracker = handlerLatencyMetric.instanceFor(settingsHandler.getMetricQualifier());

        // The error metric is static and shared by every instance, so constructing a new scraper
        // resets it.
        latestErrorMetric.set(INITIAL_ERROR);

        scrapeRoundTask = new ScrapeRoundRunnable(this);
        dispatchTask = new TaskDispatchRunnable(this);
        idleTask = new IdleRunnable(this);
    }

    /**
     * Starts subsystem as soon as we get primary role and stops it when
     * the role is lost.
     */
    @Override
    public void onPrimaryChanged(boolean flagAsPrimary, DIRTYPES.DatabaseSequenceNumber versionId) {
        // Only the primary scrapes; losing the role cancels the periodic round.
        if (flagAsPrimary) {
            startScraping();
        } else {
            stopScraping();
        }
    }

    private synchronized void startScraping() {
        // Becoming primary again while already scraping must not schedule a second periodic task.
        if (scrapeFuture != null) {
            return;
        }

        // Reset so that the first round after becoming primary recomputes the stalled and failed
        // metrics of every root task.
        rootTasksCollected = false;
        try {
            // The first round starts right away. Fixed delay means the next round starts 10 s
            // after the previous run() returns; with the default setting the dispatch work is
            // queued on the executor and is not part of that wait.
            scrapeFuture = executor.scheduleWithFixedDelay(scrapeRoundTask, 0,
                    TASK_QUERY_INTERVAL.getInMs(), TimeUnit.MILLISECONDS);
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Primary registry maintenance task scraper started.");
        } catch (RejectedExecutionException e) {
            /**
             * The executor does not accept new tasks anymore. In this case
             * we do not start searching for tasks.
             */
        }
    }

    private synchronized void stopScraping() {
        // Stopping twice, or before any start, does nothing.
        if (scrapeFuture == null) {
            return;
        }
        // Interrupts a round that is running. Task metrics are then cleared, because only the
        // primary owns and refreshes them.
        scrapeFuture.cancel(true);
        scrapeFuture = null;
        failedTasksMetric.clear();
        stalledTasksMetric.clear();

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Primary registry maintenance task scraper stopped.");
    }

    /**
     * Finishes the current scrape round.
     */
    final void endScrapeRound() {
        // Clearing rootTaskIds lets the next ScrapeRoundRunnable run start a new round instead of
        // skipping. roundLock must not be null here, or stop() throws.
        rootTaskIds = null;
        roundsFinishedCounter.increment();
        lastRoundFinishedTimestamp.set(Clock.currentTimeMillis());
        roundLock.stop();
        roundLock = null;
    }

    /**
     * Every scrape round calls this method; only the first call after
     * becoming primary updates the stalled and failed metrics of all root
     * tasks.
     */
    final void collectRootTasks() {
        // Runs once per primary term; after that the handlers keep the metrics current through
        // clearTaskMetrics.
        if (rootTasksCollected) {
            return;
        }

        SystemState sysState = SystemStateProvider.getCurrentSystemState();
        for (TaskId taskId : (List<TaskId>) sysState.getTaskKeys()) {
            TaskRecord taskRecord = sysState.getTask(taskId);
            // A key can be gone by the time its record is read; such keys are skipped, as are sub
            // tasks.
            if (taskRecord == null || !taskRecord.isRootTask()) {
                continue;
            }

            updateRootTaskMetrics(taskRecord, sysState);
        }

        rootTasksCollected = true;
    }

    private void updateRootTaskMetrics(TaskRecord taskRecord, SystemState sysState) {
        assert taskRecord.isRootTask() : "not a root task: " + taskRecord;
        String[] tags = taskMetricTags(taskRecord);

        // A root task with no sub tasks reports its own FAILED state. It is never counted as
        // stalled.
        if (!taskRecord.hasSubTasks()) {
            stalledTasksMetric.remove(tags);
            if (taskRecord.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.FAILED) {
                failedTasksMetric.set(tags, taskRecord.getLastUpdateTimestampMs());
            } else {
                failedTasksMetric.remove(tags);
            }
            return;
        }

        // A value of 0 means "none seen". Each minimum keeps the oldest timestamp, for example
        // 5000 rather than 7000.
        long earliestStalledTime = 0;
        long earliestFailedTime = 0;
        int subTaskCount = 0;
        int terminatedSubTaskCount = 0;

        try {
            for (TaskId subTaskId : (SortedSet<TaskId>) taskStore.getSubTaskIds(taskRecord.getId())) {
                TaskRecord subTask = sysState.getTask(subTaskId);
                if (subTask == null) {
                    continue;
                }

                // A stalled sub task is not also counted as failed, even if its state is FAILED.
                if (subTask.isStalled()) {
                    earliestStalledTime = (earliestStalledTime > 0) ?
                            Math.min(earliestStalledTime, subTask.getLastUpdateTimestampMs()) :
                            subTask.getLastUpdateTimestampMs();
                } else if (subTask.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.FAILED) {
                    earliestFailedTime = (earliestFailedTime > 0) ?
                            Math.min(earliestFailedTime, subTask.getLastUpdateTimestampMs()) :
                            subTask.getLastUpdateTimestampMs();
                }

                subTaskCount += 1;
                if (subTask.isTerminated()) {
                    terminatedSubTaskCount += 1;
                }
            }

            // An empty sub task set also matches here (0 == 0), so cleanup is attempted in that
            // case too.
            if (subTaskCount == terminatedSubTaskCount) {
                cleanUpRootTask(taskRecord.getId());
            }
        } catch (Throwable o_O) {
            // For expected errors the method returns without updating either metric, so any
            // earlier values stay as they were.
            if (o_O instanceof ErrorResponseException) {
                ErrorResponseException errorResponse = (ErrorResponseException) o_O;
                if (ErrorClassifier.isRetryableException(errorResponse)) {
                    return;
                }
            }

            Logging.logError(Logging.LEVEL_WARN, this, o_O, "Updating metrics for task %s failed, because %s.",
                    taskRecord, o_O);
        }

        // This is reached after a logged error as well, with whatever partial minimum was gathered
        // before the error.
        if (earliestStalledTime > 0) {
            stalledTasksMetric.set(tags, earliestStalledTime);
        } else {
            stalledTasksMetric.remove(tags);
        }
        if (earliestFailedTime > 0) {
            failedTasksMetric.set(tags, earliestFailedTime);
        } else {
            failedTasksMetric.remove(tags);
        }
    }

    /**
     * The sub tasks are counted again inside a transaction, so a sub task that restarted since the
     * read-only pass blocks the cleanup.
     */
    private void cleanUpRootTask(TaskId rootTaskId) {
        assert rootTaskId.isRoot() : "not a root task id: " + rootTaskId;

        int subTaskCount = 0;
        int terminatedSubTaskCount = 0;

        try {
            try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
                MaintenanceTask rootTask = tx.getTask(rootTaskId);
                if (rootTask == null) {
                    return;
                }

                for (TaskId subTaskId : (SortedSet<TaskId>) taskStore.getTaskFamilyIds(rootTask)) {
                    TaskRecord subTask = tx.getTaskRecord(subTaskId);
                    if (subTask == null) {
                        continue;
                    }

                    subTaskCount += 1;
                    if (subTask.isTerminated()) {
                        terminatedSubTaskCount += 1;
                    }
                }

                if (subTaskCount != terminatedSubTaskCount) {
                    /**
                     * Some sub tasks are not terminated yet, therefore we
                     * cannot clean up here.
                     */
                    return;
                }

                // Only the scheduling reason is changed; presumably the scheduler acts on it
                // later.
                rootTask.setSchedulingReason(
                        MAINTENANCEDATAMODEL.PersistentTaskState.SchedulingReason.ALL_SUBTASKS_TERMINATED);

                // Commit happens only when every sub task is terminated. Otherwise the view is
                // closed without changes.
                tx.commit();
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Maintenance task scraper initialization cancelled root task %s of which all %d sub tasks where already terminated.",
                        rootTask, subTaskCount);
                rootTaskCleanupCounter.increment();
            }
        } catch (Throwable o_O) {
            // Failures are logged and swallowed so that one root task cannot stop metric
            // collection for the rest.
            Logging.logError(Logging.LEVEL_WARN, this, o_O, "Root task clean up failed for task %s, because %s.",
                    rootTaskId, o_O);
        }
    }

    /**
     * TaskHandler is allowed to clear some of the metrics scraped by this class.
     */
    public static void clearTaskMetrics(TaskRecord taskRecord) {
        // Removes the stalled and failed entries for this root task. Tags must be built just as in
        // updateRootTaskMetrics, or the removal misses them.
        String[] tags = taskMetricTags(taskRecord);
        stalledTasksMetric.remove(tags);
        failedTasksMetric.remove(tags);
    }

    private static String[] taskMetricTags(TaskRecord taskRecord) {
        // Tags are only defined for root tasks; sub task metrics are folded into their root's
        // tags.
        assert taskRecord.isRootTask() : "Only root tasks are supported: " + taskRecord;
        String taskIdTag = TASK_ID_PREFIX + taskRecord.getId();
        String taskTypeTag = TASK_TYPE_PREFIX + taskRecord.getTaskType().name();
        return new String[]{taskIdTag, taskTypeTag};
    }
}
