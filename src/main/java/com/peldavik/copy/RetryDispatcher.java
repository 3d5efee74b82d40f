/*
 * Holds failed external copy tasks in a queue ordered by their next retry time. start schedules a
 * RetryTimerTask at a fixed delay. dispatchDueTasks hands each due task to the executor wrapped in
 * a TaggingRequest.
 */
package com.peldavik.copy;

import com.peldavik.constants.TimeConstant;
import com.peldavik.maintenance.MaintenanceTaskExecutor;

import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Queues calls to an external storage server that failed and dispatches them at a later time.
 */
public class RetryDispatcher {

    private static final TimeConstant retryDelay =
            new TimeConstant("copyDispatcher.cloudRequestRetryDelayMs", 1000L, TimeUnit.MILLISECONDS);
    /**
     * Initial capacity only; a PriorityBlockingQueue grows beyond it.
     */
    private static final int queueCapacity = 1000;

    private final ScheduledExecutorService scheduler;
    private final MaintenanceTaskExecutor taskRunner;
    private final Queue<ExternalCopyTask> pendingTasks;

    private ScheduledFuture scheduledRetry;

    public RetryDispatcher(final ScheduledExecutorService scheduler, final MaintenanceTaskExecutor taskRunner) {
        this.scheduler = scheduler;
        this.taskRunner = taskRunner;
        // The comparator reads nextRetryTime, which must not change while a task sits in the
        // queue. scheduleRetry sets it before enqueue, and isRetryDue resets it only after poll.
        pendingTasks = new PriorityBlockingQueue<>(queueCapacity,
                (task1, task2) -> Long.compare(task1.getNextRetryTime(), task2.getNextRetryTime()));
    }

    public void start() {
        // The first pass runs after one delay, default 1000 ms, and later passes start that long
        // after the previous one ends.
        scheduledRetry = scheduler.scheduleWithFixedDelay(new RetryTimerTask(this), retryDelay.getInMs(), retryDelay.getInMs(),
                TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        if (scheduledRetry != null) {
            // Passing false lets a pass that is already running finish.
            scheduledRetry.cancel(false);
            scheduledRetry = null;
        }
    }

    final void dispatchDueTasks(final long now) {
        ExternalCopyTask task;
        // Tasks come out earliest first, so the loop stops at the first one not yet due. For
        // example, tasks due at 100, 200 and 500 with now at 300 dispatch the first two and put
        // 500 back.
        while ((task = pendingTasks.poll()) != null && task.isRetryDue(now)) {
            taskRunner.execute(new TaggingRequest(this, task));
        }
        // poll already removed the not-due task, so it must be added back.
        if (task != null) {
            pendingTasks.add(task);
        }
    }

    public void enqueue(final ExternalCopyTask copyTask) {
        assert copyTask.getNextRetryTime() > 0;
        pendingTasks.add(copyTask);
    }
}
