package com.peldavik.db.task;

import com.peldavik.database.NamedTask;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.rpc.ErrorResponses;

/**
 * Base class for replication tasks that run on the executor of a database.
 */
public abstract class ReplicationTask implements CancellableTask {

    private TaskState state;
    protected final DeviceId localDevice;
    final String taskName;
    final String databaseName;
    private String cancelReason;
    private ShardLocker executor;

    public ReplicationTask(final String name, final String databaseName, final DeviceId localDevice) {
        this.localDevice = localDevice;
        this.taskName = name;
        this.databaseName = databaseName;
        this.state = TaskState.INITIALIZED;
    }

    /**
     * Run replication task. A long-running task must check
     * {@link #isCancelRequested()} from time to time.
     *
     * @param callback to be notified if the task is completed
     */
    protected abstract void execute(Callback callback);

    @Override
    public String toString() {
        return "(d:" + localDevice + ") Task " + taskName
                + " for database " + databaseName + " in state " + state;
    }

    void run(Callback callback) {
        synchronized (this) {
            if (state == TaskState.CANCELLED) {
                return;
            }
            assert state == TaskState.INITIALIZED : "Must not re-run task: " + toString();
            this.state = TaskState.RUNNING;
        }
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                "(d:%s) Running task %s on database %s.", localDevice, taskName, databaseName);

        execute(new TaskCallback(this, callback));
    }

    /**
     * Marks the task as finished, as cancelled if a cancel was requested.
     */
    final synchronized void complete() {
        // A cancel requested while running turns completion into CANCELLED; a forceCancel already
        // left the state CANCELLED and it is kept.
        if (cancelReason == null) {
            assert state == TaskState.RUNNING;
            state = TaskState.COMPLETED;
        } else if (state != TaskState.CANCELLED) {
            assert state == TaskState.RUNNING;
            state = TaskState.CANCELLED;
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Task %s on database %s completed: %s",
                localDevice, taskName, databaseName, state);
        notifyAll();
    }

    /**
     * Make best effort to cancel the task, i.e. if the next isCancelRequested()
     * is called the cancel reason will be returned and the task stops itself.
     */
    @Override
    public synchronized void cancel(String reason) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "(d:%s) canceling replication task '%s' for database '%s' because %s",
                    localDevice, taskName, databaseName, reason);
        }
        // A null reason becomes an empty string, since a non-null reason is what marks the task as
        // cancel-requested.
        this.cancelReason = reason == null ? "" : reason;
        // Only a task not yet started becomes CANCELLED at once; a running task must notice
        // isCancelRequested itself.
        if (state == TaskState.INITIALIZED) {
            state = TaskState.CANCELLED;
            notifyAll();
        }
    }

    @Override
    public synchronized boolean isCancelRequested() {
        return cancelReason != null;
    }

    @Override
    public synchronized String getCancelReason() {
        return cancelReason;
    }

    synchronized boolean isFinished() {
        return state == TaskState.COMPLETED || state == TaskState.CANCELLED;
    }

    /** Logs a note on the task (e.g. why it was superseded or is to stop). */
    void addNote(String note) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Task %s on database %s: %s",
                localDevice, taskName, databaseName, note);
    }

    String getTaskName() {
        return taskName;
    }

    String getDatabaseName() {
        return databaseName;
    }

    String getDeviceId() {
        return localDevice.toString();
    }

    /**
     * Unlike cancel, this sets CANCELLED even for a running task, waking awaitFinished without
     * waiting for the task to complete.
     */
    synchronized void forceCancel(String reason) {
        if (state == TaskState.CANCELLED) {
            return;
        }

        this.state = TaskState.CANCELLED;
        this.cancelReason = reason == null ? "" : reason;
        notifyAll();
    }

    /**
     * Wait for the task to be finished. Will not timeout.
     */
    public synchronized void awaitFinished() {
        try {
            while (!isFinished()) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logging.logMessage(Logging.LEVEL_INFO, this, "replication task thread %s was interrupted", taskName, e);
        }
    }

    /**
     * Sets the executor the task runs on.
     */
    void setExecutor(ShardLocker executor) {
        this.executor = executor;
    }

    /**
     * Submit a task to the executor of this shard.
     */
    protected void submit(NamedTask task) {
        if (executor == null) {
            task.deliverError(ErrorResponses.ioError("Task is no longer associated with executor: " + this));
            return;
        }
        if (isCancelRequested()) {
            task.deliverError(ErrorResponses.ioError("Task is already canceled: " + this));
            return;
        }
        executor.lockShard(task);
    }

    protected ShardLocker getExecutor() {
        if (executor == null) {
            // Without an executor, callbacks go to an orphan handler rather than failing with a
            // null executor.
            return new OrphanTaskCallback(this);
        }
        return executor;
    }

    protected void sleepUnlessCanceled(long sleepTimeMillis) {
        int timeToSleepMs = 500;
        // Integer division rounds down to 500 ms slices; a delay under 500 ms does not sleep at
        // all.
        for (int i = 0; i < sleepTimeMillis / timeToSleepMs; i++) {
            try {
                if (isCancelRequested()) {
                    return;
                }
                Thread.sleep(timeToSleepMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt is turned into a cancel, so the calling task aborts at its next
                // cancel check.
                cancel("interrupted during Task sleep");
                return;
            }
        }
    }
}
