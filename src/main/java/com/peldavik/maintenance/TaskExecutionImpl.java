/*
 * Runs one CopyTask on the MaintenanceTaskExecutor and records its outcome in the base task's
 * progress tracker. start registers the run id and queues a runnable. stop either ends a still
 * scheduled run at once or asks the task to cancel. The task reports back through finish or
 * abandon. Two flags, guarded by this object's lock, let the run end only once; end() sets one of
 * them, unregisters the run id and closes the task.
 */
package com.peldavik.maintenance;

import com.peldavik.f.volumeprogress.TaskProgressRecorder;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MAINTENANCEDATAMODEL;

/**
 * Runs one maintenance task: registers its run id with the executor, starts the runner on the
 * executor and records in the progress how the run ended. A task stopped from outside ends as
 * CANCELED; a task that gives up (abandon) too, with the reason, so that it is started again.
 */
public class TaskExecutionImpl implements TaskExecution, TaskCallback {

    private final MaintenanceTask baseTask;
    private final CopyTask task;
    private final MaintenanceTaskExecutor executor;
    /**
     * Set by stop: a queued run then does not start, and a later finish without failure is
     * recorded as canceled.
     */
    private boolean stopping;
    /**
     * Set by end(); any later stop, finish or abandon does nothing.
     */
    private boolean ended;

    public TaskExecutionImpl(@SuppressWarnings("unused") StatusComponentWrapper statusWrapper,
            MaintenanceTask baseTask, CopyTask task, MaintenanceTaskExecutor executor) {
        this.baseTask = baseTask;
        this.task = task;
        this.executor = executor;
    }

    @Override
    public MaintenanceTask getStatus() {
        return baseTask;
    }

    @Override
    public CopyTask getCopyTask() {
        return task;
    }

    @Override
    public synchronized void start() {
        executor.registerTask(baseTask.getTaskRunId());
        executor.executeTask(baseTask.getTaskRunId(), new Runnable() {
            public void run() {
                synchronized (TaskExecutionImpl.this) {
                    // When stop or an end came first, neither the tracker nor the task is started.
                    if (stopping || ended) {
                        return;
                    }
                    baseTask.getProgressTracker().start(Clock.currentTimeMillis());
                }
                try {
                    task.start(TaskExecutionImpl.this);
                } catch (RuntimeException e) {
                    Logging.logError(Logging.LEVEL_ERROR, this, e);
                    // A runtime exception from starting the task fails the run, with the
                    // exception's text as the reason.
                    finish("Task failed: " + e);
                }
            }
        });
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (ended || stopping) {
                return;
            }
            stopping = true;
            TaskProgressRecorder progress = baseTask.getProgressTracker();
            // SCHEDULED means the runnable has not started the tracker yet; starting and canceling
            // at the same time gives the tracker a start before its cancel.
            if (progress.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.SCHEDULED) {
                // Not started yet: the queued start is dropped, the run ends here.
                long now = Clock.currentTimeMillis();
                progress.start(now);
                progress.cancel(now);
                end();
                return;
            }
        }
        // Outside the lock, a started run ends only when the task calls finish or abandon.
        task.cancel(this);
    }

    @Override
    public synchronized void finish(String failure) {
        if (ended) {
            return;
        }
        TaskProgressRecorder progress = baseTask.getProgressTracker();
        long now = Clock.currentTimeMillis();
        // A failure takes precedence over stopping, so a stopped task that reports a failure is
        // recorded as failed.
        if (failure != null) {
            progress.fail(failure, now);
        } else if (stopping) {
            progress.cancel(now);
        } else {
            progress.finish(now);
        }
        end();
    }

    @Override
    public synchronized void abandon(String reason) {
        if (ended) {
            return;
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "task %s abandoned: %s", baseTask.getTaskRunId(), reason);
        baseTask.getProgressTracker().cancelWithMessage(reason, Clock.currentTimeMillis());
        end();
    }

    private void end() {
        ended = true;
        executor.unregisterTask(baseTask.getTaskRunId());
        task.close();
    }
}
