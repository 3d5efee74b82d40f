/*
 * Runs maintenance work on a ScheduledDispatcher and ties that work to task run ids. A run id is
 * active from registerTask until unregisterTask removes it from a concurrent set. executeTask,
 * scheduleTask and the wrapped callbacks check that set before submitting and again when the work
 * runs, so work for an unregistered task is dropped or cancelled. Threads running work through
 * execute or scheduleTask are marked in a thread-local, which checkMaintenanceThread asserts. Run
 * ids have the form prefix-counter; createTaskId builds them and parseTaskPrefix takes them apart.
 */
package com.peldavik.maintenance;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ScheduledDispatcher;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MaintenanceTaskExecutor implements Executor {

    public MaintenanceTaskExecutor(ScheduledDispatcher scheduler) {
        // The scheduler also serves as the executor used by executeDirect.
        this(scheduler, scheduler);
    }

    public MaintenanceTaskExecutor(
                ScheduledDispatcher scheduler,
                ExecutorService executor) {
        super();
        this.scheduler = scheduler;
        this.executor = executor;
        activeTaskIds = ConcurrentHashMap.newKeySet();
    }

    @Override
    public void execute(final Runnable r) {
        // The mark is set inside the wrapper, so it flags the worker thread that actually runs r;
        // nothing here clears it afterwards.
        scheduler.execute(new Runnable() {

            public void run() {
                MaintenanceTaskExecutor.markMaintenanceThread();
                r.run();
            }
        });
    }

    public ScheduledFuture scheduleWithFixedDelay(
                Runnable r,
                long initialDelay,
                long delay,
                TimeUnit unit) {
        return scheduler.scheduleWithFixedDelay(r, initialDelay, delay, unit);
    }

    public ScheduledFuture scheduleTask(
                final String taskRunId,
                final Runnable r,
                long delay,
                TimeUnit unit) {
        // Returns null without scheduling when the task is not active, so callers must accept a
        // null future.
        if (!isTaskActive(taskRunId)) {
            return null;
        }
        return scheduler.schedule(new Runnable() {

            public void run() {
                // Checked again at run time because the task may be unregistered during the delay;
                // in that case r is skipped without notice.
                if (isTaskActive(taskRunId)) {
                    MaintenanceTaskExecutor.markMaintenanceThread();
                    r.run();
                }
            }
        }, delay, unit);
    }

    public void executeUntracked(Runnable r) {
        // NO_TASK_ID is null, which isTaskActive always treats as active, so only a rejected
        // submission stops r.
        executeTask(MaintenanceTaskExecutor.NO_TASK_ID, r);
    }

    public void executeTask(final String taskRunId, final Runnable r) {
        assert taskRunId == MaintenanceTaskExecutor.NO_TASK_ID
            || isValidTaskId(taskRunId) : "Use createExecutorTaskId() for callbacks";
        // The active check runs both here and in the queued runnable, so unregistering between
        // submission and execution still prevents r from running. A RejectedExecutionException
        // drops r without any report.
        if (isTaskActive(taskRunId)) {
            try {
                execute(new Runnable() {

                    public void run() {
                        if (isTaskActive(taskRunId)) {
                            r.run();
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
            }
        }
    }

    public void executeDirect(Runnable r) {
        try {
            // Runs on the executor directly, with no task check and no thread marking, so
            // checkMaintenanceThread does not hold for r unless that thread was marked earlier.
            executor.execute(r);
        } catch (RejectedExecutionException e) {
        }
    }

    public void registerTask(String taskId) {
        assert taskId == MaintenanceTaskExecutor.NO_TASK_ID
            || isValidTaskId(taskId) : "Use createExecutorTaskId() for callbacks";
        activeTaskIds.add(taskId);
    }

    public void unregisterTask(String taskId) {
        assert taskId == MaintenanceTaskExecutor.NO_TASK_ID
            || isValidTaskId(taskId) : "Use createExecutorTaskId() for callbacks";
        activeTaskIds.remove(taskId);
    }

    public boolean isTaskActive(String taskRunId) {
        assert taskRunId == MaintenanceTaskExecutor.NO_TASK_ID
            || isValidTaskId(taskRunId) : "Use createExecutorTaskId() for callbacks";
        // Compared by reference: only the null NO_TASK_ID bypasses the set lookup.
        return taskRunId == MaintenanceTaskExecutor.NO_TASK_ID
            || activeTaskIds.contains(taskRunId);
    }

    public Callback wrapCallback(
                String taskRunId,
                Callback callback) {
        assert callback != null;
        assert taskRunId == MaintenanceTaskExecutor.NO_TASK_ID
            || isValidTaskId(taskRunId) : "Use createExecutorTaskId() for callbacks";
        // For an inactive task, the callback is cancelled immediately and null is returned instead
        // of a wrapper.
        if (!isTaskActive(taskRunId)) {
            callback.cancel();
            return null;
        }
        return new TaskBoundCallback(this, taskRunId, callback);
    }

    public ResponseCallback wrapRpcCallback(
                String taskRunId,
                ResponseCallback callback) {
        assert callback != null;
        assert isValidTaskId(taskRunId) : "Use createExecutorTaskId() for callbacks";
        if (!isTaskActive(taskRunId)) {
            // Unlike wrapCallback, this does not notify the delegate when the task is inactive;
            // the caller only sees null.
            return null;
        }
        return new TaskBoundRpcCallback(this, taskRunId, callback);
    }

    public static void checkMaintenanceThread() {
        // Throws IllegalStateException, naming the current thread id, unless this thread was
        // marked by markMaintenanceThread.
        Preconditions.checkState(
            Boolean.TRUE.equals(maintenanceWorker.get()),
            "not executed by a maintenance task executor worker thread (pid:%s)",
            Long.valueOf(Thread.currentThread().getId()));
    }

    public static void markMaintenanceThread() {
        maintenanceWorker.set(Boolean.TRUE);
    }

    private static boolean isValidTaskId(String taskId) {
        // Valid means the split yields exactly two parts, with trailing empty strings dropped:
        // 'scrub-3' passes, while 'scrub' and 'a-b-c' fail.
        if (taskId.split("-").length != 2) {
            return false;
        }
        return true;
    }

    public static String createTaskId(String taskPrefix) {
        assert !taskPrefix.contains("-") : "Task id must not contain -";
        // Example: prefix 'scrub' with counter value 7 gives 'scrub-7'. The counter is static, so
        // the number differs across all executors in the process.
        return String.format(
            "%s-%d",
            taskPrefix, Integer.valueOf(idCounter.getAndIncrement()));
    }

    public static String parseTaskPrefix(String taskId) {
        String[] parts = taskId.split("-");
        assert parts.length == 2 : taskId;
        // Expects exactly one '.' in the part before '-': 'scan.vol-7' yields 'scan'.
        String[] prefixParts = parts[0].split("\\.");
        assert prefixParts.length == 2 : parts[0];
        return prefixParts[0];
    }

    /**
     * Holds Boolean.TRUE on threads that ran work through execute or scheduleTask, and stays unset
     * elsewhere.
     */
    static final ThreadLocal maintenanceWorker
        = new ThreadLocal();
    private final ScheduledDispatcher scheduler;
    private final Executor executor;
    private final Set activeTaskIds;
    private static final AtomicInteger idCounter;
    private static final String ID_SEPARATOR = "-";
    private static final String ID_FORMAT = "%s-%d";
    public static final String NO_TASK_ID;

    static {
        idCounter = new AtomicInteger();
        NO_TASK_ID = null;
    }

}
