/*
 * Turns checkpoint requests into CheckpointTask objects and runs them one at a time through a
 * CheckpointQueue. enqueueCheckpoint and enqueueInMemory add tasks, and the single worker started
 * by start loops in processQueue. On success the worker dequeues the task; on failure it requeues
 * the task and sleeps, or gives up. A scheduler thread calls flushDatabases at a fixed delay so
 * each database can decide whether to request a checkpoint. abortPendingCheckpoints locks a
 * database and cancels its tasks until unlockDatabase reopens it, and shutdown sets stopped and
 * interrupts both threads.
 */
package com.peldavik.checkpoint;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.database2.Database;
import com.peldavik.database.store.IndexComponent;
import com.peldavik.database2.DatabaseSnapshot;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.db.checkpoint.SegmentLayout;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.ReplicationManager;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader.Compression;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.peldavik.database.DatabaseLogKeys.logKey;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

/**
 * Schedules and creates database checkpoints.
 */
public class Checkpointer {

    /**
     * Read by CheckpointTask, which upper-cases the value and maps it to a Compression constant by
     * name.
     */
    public static final StringConstant COMPRESSION = new StringConstant("db.checkpointer.compression",
            DBDATAMODEL.CheckpointHeader.Compression.NONE.name());
    private static final TimeConstant AUTO_CHECK_PERIOD =
            new TimeConstant("db.checkpointer.autoCheckpointCheckingPeriod", 5, TimeUnit.SECONDS);
    private static final TimeConstant AUTO_INITIAL_DELAY =
            new TimeConstant("db.checkpointer.autoCheckpointInitialDelay", 1, TimeUnit.MINUTES);
    /**
     * Time the single worker sleeps after requeueing a failed task, so no other database's
     * checkpoint runs during it.
     */
    private static final TimeConstant RETRY_DELAY =
            new TimeConstant("db.checkpointer.failedCheckpointRetryDelay", 5, TimeUnit.SECONDS);
    /**
     * Keyed per database by logKey(dbName, name); it counts one per failed attempt, so three
     * failed tries in a row give 3.
     */
    public static final Metric FAILED_TASKS = new Metric("/db/checkpointer/failed_checkpoint_tasks",
            NO_UNIT, "Number of consecutive failed checkpoint tasks. Reset on success.");

    /**
     * Handed to every task as its checkpoint store.
     */
    private final BlockCache dbRegistry;
    private final ExecutorService executor;
    private final ScheduledExecutorService scheduler;
    private final CheckpointQueue queue;
    private final String name;
    /**
     * Volatile so the worker loop sees shutdown; it is set before shutdownNow interrupts the
     * threads, which the assertions in processQueue rely on.
     */
    private volatile boolean stopped;
    /**
     * Set only by start and copied into each new task, so tasks built before start hold null here.
     */
    private LogStage logPurger;
    private DatabaseSystem databases;
    private ReplicationManager logCleaner;

    public Checkpointer(BlockCache dbRegistry, String name, String threadNamePrefix) {
        this.dbRegistry = dbRegistry;
        this.name = name;
        // One thread executes checkpoints, so tasks for all databases run one at a time.
        executor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .setNameFormat(threadNamePrefix + "Dbcpexec-" + name + "-%d").build());
        // A separate thread, so the periodic flush check keeps its schedule while a checkpoint is
        // running.
        scheduler = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .setNameFormat(threadNamePrefix + "Dbcpschd-" + name + "-%d").build());
        queue = new CheckpointQueue(name);
    }

    public void start(LogStage logPurger, DatabaseSystem databases, ReplicationManager logCleaner) {
        this.logPurger = logPurger;
        this.databases = databases;
        this.logCleaner = logCleaner;
        // The worker loops until stopped is set and owns every task execution for this
        // checkpointer.
        executor.execute(new ProcessQueueTask(this));
        // Periodic check whether databases need a checkpoint, starting after the initial delay.
        scheduler.scheduleWithFixedDelay(new FlushDatabasesTask(this),
                AUTO_INITIAL_DELAY.getInMs(), AUTO_CHECK_PERIOD.getInMs(), TimeUnit.MILLISECONDS);
    }

    final void processQueue() {
        CpuPinningManager.getInstance().getUnreservedCpus().threadHook().beforeRun();
        while (!stopped) {
            CheckpointTask task;
            try {
                // Blocks until a token names a database with pending work; the task stays at the
                // head of its list while it runs.
                task = queue.take();
            } catch (InterruptedException e) {
                assert stopped;
                // Continue goes back to the loop test, which now sees stopped and exits.
                continue;
            }

            RPC.RPCHeader.ErrorResponse error = null;
            try {
                task.execute();
            } catch (ErrorResponseException e) {
                // Only ErrorResponseException counts as a retryable failure; other exceptions
                // leave processQueue and reach the thread's fatal error handler.
                error = e.getErrorResponse();
            }

            if (error == null) {
                FAILED_TASKS.remove(logKey(task.getDatabaseName(), name));
                // Dequeue before finish so waiters see the database idle once the task is done.
                queue.dequeue(task);
                task.finish();
                if (task.getCallback() != null) {
                    task.getCallback().onSuccess(task.getLsn());
                }
            } else {
                // Incremented before the retry decision, so the metric includes the attempt that
                // just failed.
                FAILED_TASKS.add(logKey(task.getDatabaseName(), name), 1);
                // A retry keeps the task at the head of its list and blocks this single worker for
                // the retry delay.
                if (!stopped && queue.requeue(task)) {
                    logMessage(LEVEL_WARN, this,
                            "(d:%s) Retrying checkpoint for database %s with LSN %s in %d seconds, as it did not finish successfully: %s",
                            name, task.getDatabaseName(), task.getLsn(), RETRY_DELAY.getInS(), error);
                    try {
                        // The new token is already in the queue, so the next take after this sleep
                        // returns the same head task unless the database was locked meanwhile.
                        Thread.sleep(RETRY_DELAY.getInMs());
                    } catch (InterruptedException e) {
                        logMessage(LEVEL_INFO, this,
                                "Aborting waiting for checkpoint retry because checkpointer was stopped");
                        assert stopped;
                    }
                } else {
                    // Failure counter is reset when giving up, because the task leaves the queue
                    // for good.
                    FAILED_TASKS.remove(logKey(task.getDatabaseName(), name));
                    // finish wakes any cancel call waiting in awaitDone before the failure is
                    // reported.
                    task.finish();
                    if (task.getCallback() != null) {
                        task.getCallback().onFailure(error);
                    }
                }
            }
        }
    }

    public void enqueueCheckpoint(Database db, LogSequenceNumber lsn, ReplicaSet replicaSet,
            LogSequenceNumber sourceLsn)
            throws ErrorResponseException {
        // Without an explicit source LSN the database's last LSN is recorded.
        if (sourceLsn == null) {
            // Default source position when the caller gives none.
            sourceLsn = db.getLsn();
        }
        DatabaseSnapshot replicaState = db.getSnapshotInternal();
        for (IndexComponent listener : db.getCustomIndexes()) {
            // Listeners see the snapshot even when no checkpoint is queued because it has no
            // indexes.
            listener.save(replicaState);
        }
        // When a replica set is given, it must match the one captured in the snapshot.
        assert replicaSet == null || replicaState.getReplicaSet().equals(replicaSet.toProto())
            : db.getName() + " " + lsn + " " + replicaSet + " vs " + replicaState.getReplicaSet();
        // A database without indexes has nothing to checkpoint, so nothing is queued and no error
        // is raised.
        if (!replicaState.hasIndexes()) {
            return;
        }
        // No callback on this path; the outcome is visible only through the queue, metrics and
        // logs.
        CheckpointTask task = new CheckpointTask(name, logCleaner, dbRegistry, logPurger, db, lsn, sourceLsn, replicaState, null);
        // Enqueue fails only when the database is locked for termination.
        if (!queue.enqueue(task)) {
            // The checked exception reaches the caller directly, unlike enqueueInMemory, which
            // reports through the callback.
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "Could not enqueue checkpoint task " + task + " because database is currently being terminated.");
        }
    }

    /**
     * Builds a checkpoint description from a checkpoint log entry without queuing it; the source
     * LSN comes from the entry or, failing that, from the database.
     */
    public SegmentLayout prepareCheckpoint(UpdateLogEntry entry) throws ErrorResponseException {
        assert entry.isCheckpoint() : entry;
        assert entry.getLsn() != null : entry;
        Database db = databases.getEntry(entry.getDatabaseId());
        LogSequenceNumber sourceLsn;
        if (entry.getSourceLsn() != null) {
            sourceLsn = entry.getSourceLsn();
        } else {
            sourceLsn = db.getLsn();
        }
        DatabaseSnapshot replicaState = entry.getPosition();
        assert replicaState != null : entry;
        for (IndexComponent listener : db.getCustomIndexes()) {
            listener.save(replicaState);
        }
        if (!replicaState.hasIndexes()) {
            // Null means no checkpoint is needed; callers must handle it.
            return null;
        }
        // The layout is later turned into a task by enqueueInMemory.
        return new SegmentLayout(db, replicaState, entry.getLsn(), sourceLsn);
    }

    public void enqueueInMemory(SegmentLayout inMemoryCheckpoint, Callback callback) {
        assert inMemoryCheckpoint != null : "Missing inMemoryCheckpoint.";
        CheckpointTask task = new CheckpointTask(name, logCleaner, dbRegistry, logPurger,
                inMemoryCheckpoint.getDatabase(),
                inMemoryCheckpoint.getLsn(), inMemoryCheckpoint.getSourceLsn(),
                inMemoryCheckpoint.getReplicaState(), callback);
        // A locked database makes enqueue return false; the failure goes to the callback only, so
        // a null callback means the refusal is silent.
        if (!queue.enqueue(task)) {
            if (callback != null) {
                callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR,
                        "Could not enqueue checkpoint task " + task + " because database is currently being terminated."));
            }
        }
    }

    public boolean hasPending(String dbName) {
        // True while any task for the database is still listed, including one that is running or
        // waiting for a retry.
        return !queue.isIdle(dbName);
    }

    /**
     * Must not be called from queue processing threads or incur a deadlock risk.
     */
    public void waitForCheckpoints(String dbName) {
        if (!queue.isIdle(dbName)) {
            logMessage(LEVEL_INFO, this, "(d:%s) Waiting for scheduled checkpoints of %s",
                    name, dbName);
        }
        // The queue waits on its own monitor, which releases it, so the worker can still dequeue
        // and wake this thread.
        queue.waitForCheckpoints(dbName);
    }

    public boolean hasPendingCheckpoint(String dbName, LogSequenceNumber lsn) {
        return queue.hasPendingCheckpoint(dbName, lsn);
    }

    public void shutdown() {
        stopped = true;
        // Interrupts the worker whether it is blocked in take or sleeping before a retry;
        // processQueue then exits on the stopped flag.
        executor.shutdownNow();
        scheduler.shutdownNow();
    }

    /**
     * Must not be called from queue processing threads or incur a deadlock risk.
     */
    public void abortPendingCheckpoints(String dbName) {
        // After this, enqueue and requeue for the database return false until unlockDatabase;
        // locking twice trips the queue's assertion.
        List<CheckpointTask> tasks = queue.lockDatabase(dbName);
        if (!tasks.isEmpty()) {
            logMessage(LEVEL_INFO, this, "(d:%s) Aborting %d pending checkpoints for database %s",
                    name, tasks.size(), dbName);
        }

        for (CheckpointTask task : tasks) {
            logMessage(LEVEL_INFO, this,"(d:%s) Aborting pending checkpoint with LSN %s before closing database %s.",
                    name, task.getLsn(), dbName);
            // Blocks until a running task finishes; tasks not yet started only get marked
            // cancelled.
            boolean wasRunning = task.cancel();
            // Callbacks are single-shot, so a later success or failure report from the worker is
            // ignored.
            if (task.getCallback() != null) {
                task.getCallback().onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR,
                        "database " + dbName + " closed"));
            }
            logMessage(LEVEL_INFO, this,
                    "(d:%s) Pending checkpoint with LSN %s for database %s was aborted (was already running: %s)",
                    name, task.getLsn(), dbName, wasRunning);
        }
        if (!tasks.isEmpty()) {
            logMessage(LEVEL_INFO, this, "(d:%s) %d pending checkpoints finished or were aborted", name,
                    tasks.size(), dbName);
        }
    }

    public void unlockDatabase(String dbName) {
        // Pairs with abortPendingCheckpoints, which must have locked the database first.
        queue.unlockDatabase(dbName);
    }

    void flushDatabases() {
        // Each database decides itself whether a checkpoint is due; the scheduler thread runs this
        // every check period.
        for (ReplicaManager db : databases.getAllDatabases().values()) {
            ((Database) db).maybeCheckpoint();
        }
    }

    CheckpointQueue getQueue() {
        return queue;
    }

    public void resetFailureCount(String dbName) {
        // Clears the consecutive-failure metric for one database under this checkpointer's name.
        FAILED_TASKS.remove(logKey(dbName, name));
    }
}
