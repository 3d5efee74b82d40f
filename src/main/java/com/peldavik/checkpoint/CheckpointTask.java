/*
 * Carries everything needed to write one checkpoint of a database at a given LSN and runs it.
 * execute checks for cancellation and runs createCheckpoint between optional garbage collections,
 * then schedules checksum checks when this node is primary. createCheckpoint writes the data and
 * header through the block cache, registers the checkpoint, records metrics, moves the store's LSN
 * one step back, marks the checkpoint materialized and hands log purging to the LogStage.
 * Cancellation works through two monitors: lock guards cancelled and runningThread, while the
 * task's own monitor guards done, which finish sets and reset clears before the task is queued
 * again.
 */
package com.peldavik.checkpoint;

import com.peldavik.proto.DBDATAMODEL;
import com.google.protobuf.TextFormat;
import com.peldavik.database2.IndexedDatabase;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseSnapshot;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.db.replication.ReplicationManager;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.SingleShotObserver;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.Metric;
import com.peldavik.metrics.RetryCounter;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader.Builder;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader.Compression;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader.Version;

import static com.peldavik.database.DatabaseLogKeys.logKey;
import static com.peldavik.foundation.logging.Logging.LEVEL_DEBUG;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.MILLISECONDS;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;
import static com.peldavik.util.UnitFormatter.formatBinaryBytes;
import static com.peldavik.util.UnitFormatter.formatShortDuration;

/**
 * Captures all the information necessary to create a checkpoint for a database.
 */
class CheckpointTask {
    /**
     * When true, which is the default, collectGarbage calls System.gc both before and after each
     * checkpoint is created.
     */
    private final static BooleanConstant RECLAIM_MEMORY =
            new BooleanConstant("db.checkpointer.reclaimCheckpointMemory", true);

    /**
     * All four checkpoint metrics are keyed by logKey(database name, logPrefix) and are updated
     * only after a checkpoint is actually written.
     */
    public static final RetryCounter CHECKPOINT_COUNT = new RetryCounter(
            "/db/checkpointer/checkpoint_count", NO_UNIT, "Number of checkpoints created");
    private static final Metric LAST_DURATION = new Metric("/db/checkpointer/last_checkpoint_duration",
                                                           MILLISECONDS, "Last checkpoint's duration in milliseconds");
    private static final Counter2 TOTAL_DURATION =
            new Counter2("/db/checkpointer/total_checkpoint_duration", MILLISECONDS,
                                     "Sum of all checkpoints' durations in milliseconds");
    private static final ErrorEvent LATEST_LSN =
            new ErrorEvent("/db/checkpointer/latest_checkpoint_lsn", "LSN of latest checkpoint");

    final String logPrefix;
    private final ReplicationManager logCleaner;
    private final BlockCache checkpointStore;
    private final LogStage logPurger;
    private final Database database;
    final LogSequenceNumber lsn;
    private final LogSequenceNumber sourceLsn;
    private final Callback callback;
    private final DatabaseSnapshot replicaState;

    /**
     * Set by finish and cleared by reset, and always read and written under the task's own
     * monitor, where awaitDone waits for it.
     */
    private boolean done;
    /**
     * Monitor for cancelled and runningThread, kept apart from the task monitor so that cancel can
     * release it before blocking in awaitDone.
     */
    private final Object lock;
    private boolean cancelled;
    private volatile Thread runningThread;

    CheckpointTask(String logPrefix, ReplicationManager logCleaner, BlockCache checkpointStore,
            LogStage logPurger, Database database, LogSequenceNumber lsn, LogSequenceNumber sourceLsn,
            DatabaseSnapshot replicaState, Callback callback) {
        this.logPrefix = logPrefix;
        this.logCleaner = logCleaner;
        this.checkpointStore = checkpointStore;
        this.logPurger = logPurger;
        this.database = database;
        this.lsn = lsn;
        this.sourceLsn = sourceLsn;
        this.replicaState = replicaState;
        // Wrapping the callback in SingleShotObserver allows one delivery; a null callback stays
        // null, so callers of the callback must check for null as execute does.
        this.callback = callback != null ? new SingleShotObserver(callback) : null;
        lock = new Object();
    }

    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CheckpointTask").append("(");
        builder.append("db=");
        builder.append(getDatabaseName());
        builder.append(", ");
        builder.append("LSN=");
        builder.append(getLsn());
        builder.append(", ");
        builder.append("done=").append(done);
        builder.append(")");
        return builder.toString();
    }

    void execute() throws ErrorResponseException {
        // The source LSN is logged only when it is present and not ZERO.
        if (sourceLsn != null && !sourceLsn.equals(LogSequenceNumber.ZERO)) {
            logMessage(LEVEL_DEBUG, this,
                    "(d:%s) Starting checkpoint creation for database %s with LSN %s and source LSN %s (replica set %s)",
                    logPrefix, database.getName(), lsn, sourceLsn,
                    replicaState.getReplicaSet() == null ? null : TextFormat.shortDebugString(replicaState.getReplicaSet()));
        } else {
            logMessage(LEVEL_DEBUG, this,
                       "(d:%s) Starting checkpoint creation for database %s with LSN %s (replica set %s).",
                       logPrefix, database.getName(), lsn,
                       replicaState.getReplicaSet() == null ? null : TextFormat.shortDebugString(replicaState.getReplicaSet()));
        }
        // Publishing the thread and checking cancelled in one locked step splits the outcomes. A
        // cancel that comes earlier sees no thread and returns false, and this check then reports
        // success for lsn without writing anything. A cancel that comes later finds the thread and
        // interrupts it.
        synchronized (lock) {
            runningThread = Thread.currentThread();
            if (cancelled) {
                if (callback != null) {
                    callback.onSuccess(lsn);
                }
                return;
            }
        }

        collectGarbage();
        try {
            createCheckpoint();
        } finally {
            synchronized (lock) {
                runningThread = null;
            }
        }
        collectGarbage();

        // Checksum checks are scheduled only when a replication manager exists and reports this
        // node as primary for the database.
        if (logCleaner != null && logCleaner.isPrimary(database.getName())) {
            logCleaner.scheduleChecksumChecks(database.getName(), lsn);
        }
    }

    Callback getCallback() {
        return callback;
    }

    private static void collectGarbage()  {
        if (RECLAIM_MEMORY.get()) {
            System.gc();
        }
    }

    private void createCheckpoint() throws ErrorResponseException {
        long start = System.currentTimeMillis();
        String dbName = database.getName();
        // An already materialized checkpoint at this LSN ends the method early, skipping metrics,
        // the LSN update and purging.
        if (checkpointStore.hasMaterializedCheckpoint(dbName, lsn)) {
            logMessage(LEVEL_INFO, this,
                    "(d:%s) Database %s already has materialized checkpoint %s that is to be created, skipping creation",
                    logPrefix, dbName, lsn);
            return;
        }
        LogSequenceNumber persisted = checkpointStore.getPersistedLsn(dbName);
        // A non-zero persisted LSN is moved back one sequence number before writing, e.g. epoch 3,
        // sequence 10 becomes (3, 9).
        if (persisted != null && !persisted.equals(LogSequenceNumber.ZERO)) {
            checkpointStore.updateLsn(dbName, new LogSequenceNumber(persisted.getEpochNo(),
                                                                    persisted.getSequenceNo() - 1));
        }
        IndexedDatabase indexes = database.getIndexes();
        assert indexes != null : "Database not initialized yet: " + database.getName();
        // The configured compression name is upper-cased and looked up by enum name; an unknown
        // name throws IllegalArgumentException.
        DBDATAMODEL.CheckpointHeader.Compression compression =
                DBDATAMODEL.CheckpointHeader.Compression.valueOf(
                        Checkpointer.COMPRESSION.get().toUpperCase());
        String checkpointFile = null;
        boolean success = false;
        // The version is read once so that the file and its header are created with the same
        // value.
        DBDATAMODEL.CheckpointHeader.Version version = checkpointStore.getVersion();
        // success is set only after writeCheckpoint returns. Any throw from file creation or
        // writing, checked or unchecked, makes the finally block delete the partly written file
        // rather than give it a header.
        try {
            checkpointFile = checkpointStore.createCheckpointFile(dbName, lsn, version);
            checkpointStore.writeCheckpoint(checkpointFile, indexes, replicaState);
            success = true;
        } catch (ErrorResponseException e) {
            logMessage(LEVEL_WARN, this, "(d:%s) Error during checkpoint creation %s for %s: %s",
                       logPrefix, dbName, lsn, e);
            throw e;
        } finally {
            if (success) {
                DBDATAMODEL.CheckpointHeader.Builder builder =
                        DBDATAMODEL.CheckpointHeader.newBuilder()
                                           .setVersion(version)
                                           .setCompression(compression)
                                           .addAllComparator(indexes.getComparators());
                // The last source LSN is stored only when one was given;
                // Checkpoint.getLastSourceLsn reads it back from this header.
                if (sourceLsn != null) {
                    builder.setLastSourceLsn(sourceLsn.toProto());
                }
                if (replicaState.getOtherState() != null) {
                    builder.setOtherState(replicaState.getOtherState());
                }
                assert !builder.hasChecksum() : builder;
                checkpointStore.writeHeader(checkpointFile, builder.build());
            } else {
                if (checkpointFile != null) {
                    checkpointStore.deleteCheckpointFile(checkpointFile);
                }
            }
        }

        // Registration happens only after the header has been written, because a failure rethrows
        // before reaching this line.
        checkpointStore.registerCheckpoint(dbName, lsn, database);

        long stop = System.currentTimeMillis();
        long duration = stop - start;
        CHECKPOINT_COUNT.increment(logKey(database.getName(), logPrefix));
        LAST_DURATION.set(logKey(database.getName(), logPrefix), duration);
        TOTAL_DURATION.add(logKey(database.getName(), logPrefix), duration);
        LATEST_LSN.set(logKey(database.getName(), logPrefix), lsn.toString());
        logMessage(LEVEL_INFO, this, "(d:%s) Checkpoint created for database %s (%s%s, %s) with %s in %s",
                   logPrefix, database.getName(), lsn,
                   sourceLsn == null || sourceLsn.equals(LogSequenceNumber.ZERO)
                           ? "" : ", source=" + sourceLsn,
                   replicaState.getReplicaSet() != null
                           ? replicaState.getReplicaSet().getReplicaUuidsList()
                                 + " v=" + replicaState.getReplicaSet().getVersion()
                           : "unreplicated",
                   formatBinaryBytes(checkpointStore.getCheckpointSize(dbName)),
                   formatShortDuration(duration));
        // The store's LSN is set one sequence below the checkpoint, e.g. lsn (2, 50) gives (2,
        // 49), and then the checkpoint at lsn is marked materialized.
        LogSequenceNumber previous = new LogSequenceNumber(lsn.getEpochNo(), lsn.getSequenceNo() - 1);
        checkpointStore.updateLsn(dbName, previous);
        checkpointStore.setMaterialized(dbName, lsn);
        // Logs are purged against lsn, and completion is reported to a PurgeCallback that holds
        // this task.
        logPurger.purgeLogs(database.getLog(), lsn, new PurgeCallback(this));
    }

    /**
     * An interrupt ends the wait early, so the caller can return before finish has set done.
     */
    private synchronized void awaitDone() {
        try {
            while (!done) {
                wait();
            }
        } catch (InterruptedException e) {
            // stop waiting when interrupted
        }
    }

    void finish() {
        synchronized (lock) {
            // Clears the interrupt status of the calling thread, which a cancel may have set,
            // before the running thread is forgotten.
            Thread.interrupted();
            runningThread = null;
        }
        synchronized (this) {
            done = true;
            notifyAll();
        }
    }

    void reset() {
        // Clearing done, cancelled and the thread returns the task to its initial state so that
        // CheckpointQueue.requeue can hand it out again.
        synchronized (this) {
            done = false;
        }
        synchronized(lock) {
            cancelled = false;
            runningThread = null;
        }
    }

    /**
     * Returns false when no thread is running the task yet; execute then sees the flag and skips
     * creation. Returns true only after interrupting the running thread and waiting in awaitDone.
     */
    boolean cancel() {
        synchronized (lock) {
            cancelled = true;
            if (runningThread == null) {
                return false;
            }
            // The interrupt is sent while holding lock, so the thread cannot be cleared between
            // the null check and the interrupt.
            runningThread.interrupt();
        }
        awaitDone();
        return true;
    }

    String getDatabaseName() {
        return database.getName();
    }

    LogSequenceNumber getLsn() {
        return lsn;
    }
}
