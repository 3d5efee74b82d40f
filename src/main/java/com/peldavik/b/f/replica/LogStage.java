/*
 * Writes and reads each database's transaction log on a replica. New entries are sequenced, which
 * gives them an LSN. Entries or buffers that already carry LSNs are checked for gaps against the
 * active log's current LSN. Both then go into the database's current LogBatch. Append, open,
 * truncate, purge, reset and close work is queued as tasks on the ReplicaLogState so that it runs
 * in order for each database, while reads take a shard lock in a separate read pool. When a batch
 * ends, onBatchComplete requests the log write, queues any checkpoint, completes the batch and
 * either passes it to the replica set registry or frees it. Failures are recorded on the DataStore
 * and reported to callbacks.
 */
package com.peldavik.b.f.replica;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.protobuf.TextFormat;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.GlobalConstantsSetterForTests;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.checkpoint.Checkpointer;
import com.peldavik.db.checkpoint.SegmentLayout;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database.transaction.RecordSource;
import com.peldavik.database.transaction.LogRecordFilter;
import com.peldavik.database2.DataStore;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.ReplicaSetRegistry;
import com.peldavik.replication.log.LogReplayState;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.EpochChangeEntry;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.LogEntryType;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.DynamicShardPool;
import com.peldavik.foundation.concurrent.ObjectPool;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.concurrent.ShardExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.BusyTimeMetric;
import com.peldavik.proto.DBREPLICATION.LogPosition;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

public class LogStage implements LogStageApi {
    
    /**
     * Default is 8 * 1024 * 1024 = 8,388,608.
     */
    public static final IntegerConstant MAX_LOG_CHUNK_SIZE = new IntegerConstant(
            "db.replication.maxLogChunkSize", 8 * 1024 * 1024);

    /* STAGE PARAMETERS */
    private final static IntegerConstant SEQ_POOL_SIZE =
            new IntegerConstant("db.logStage.seqPoolSize", CpuPinning.getAvailableCores().length);

    private final static IntegerConstant READ_POOL_SIZE =
            new IntegerConstant("db.logStage.readPoolSize", 3);

    private final static IntegerConstant WRITE_CALLBACK_POOL_SIZE =
            new IntegerConstant("db.logStage.writeCallbackPoolSize", 5);

    /**
     * The three queue-length limits are passed to their pools in create(): 10000 for sequencing,
     * 100 for reads and 100000 for callbacks.
     */
    private final static IntegerConstant MAX_SEQ_QUEUE_LENGTH =
            new IntegerConstant("db.logStage.maxSeqQueueLength", 10000);
    
    private final static IntegerConstant MAX_READ_QUEUE_LENGTH =
            new IntegerConstant("db.logStage.maxReadQueueLength", 100);

    private final static IntegerConstant MAX_CALLBACK_QUEUE_LENGTH =
            new IntegerConstant("db.logStage.maxCallbackQueueLength", 100000);

    /**
     * When true and the log write has already completed, onBatchComplete completes the batch at
     * once instead of registering a LogWriteCallback on the record storage.
     */
    private final static BooleanConstant USE_LOG_WRITER_THREAD_FOR_CALLBACK =
        new BooleanConstant("db.logStage.useLogWriterThreadForCallback", true);

    /**
     * This metric and the two below are keyed per database by DatabaseLogKeys.logKey(dbName,
     * domainName), and deleteLogs clears all three for that key.
     */
    static final ErrorEvent SOURCE_LSN_METRIC =
            new ErrorEvent("/db/replication/current_source_lsn",
                            "Current source LSN");


    static final CounterMetric REserialization_METRIC =
            new CounterMetric("/db/batch/reserializations", Metrics.MetricDescription.Unit.NO_UNIT,
                              "Number of required log entry re-serializations due to later modifications");


    static final BusyTimeMetric SEQUENCER_BUSY_TIME_METRIC =
            new BusyTimeMetric("/db/sequencer/busy_time",
                            "Busy time for sequencer stage");


    /**
     * Sequencing pool. sequence(dbName) hands out a ShardExecutor from it for each database name.
     */
    private final ObjectPool sequencerStage;

    /**
     * Read pool. Both read methods submit a ReadChunkTask through lockShard instead of using the
     * database's own task queue.
     */
    private final DynamicShardPool readStage;

    private final ObjectPool callbackStage;

    /**
     * Package-private so that CloseDatabaseTask can close a database's log files through it.
     */
    final TransactionLogManager dbManager;

    /**
     * Prepares checkpoint layouts for checkpoint update entries, receives finished checkpoints
     * from onBatchComplete, and aborts or unlocks a database's pending checkpoints.
     */
    private final Checkpointer updateProcessor;

    /**
     * Failures from failBatch and reportWriteError are recorded here per database name, with a
     * flag that tells writing from replication.
     */
    private final DataStore errorHandler;

    private final String domainName;

    
    private final BatchFlusher sequencerGuard;

    /**
     * Stays null until setReplicationTarget is called. While it is null, onBatchComplete frees a
     * finished batch directly instead of asking for a replica set refresh.
     */
    private ReplicaSetRegistry replicationTarget;

    LogStage(ObjectPool sequencerStage,
             DynamicShardPool readStage,
             ObjectPool callbackStage,
             TransactionLogManager dbManager,
             Checkpointer updateProcessor,
             DataStore errorHandler,
             String domainName) {
        this.sequencerStage = sequencerStage;
        this.readStage = readStage;
        this.callbackStage = callbackStage;
        this.dbManager = dbManager;
        this.updateProcessor = updateProcessor;
        this.errorHandler = errorHandler;
        this.domainName = domainName;

        // The flusher is built from the log manager here, but it receives its replicator only
        // later, in setReplicationTarget.
        sequencerGuard = new BatchFlusher(dbManager);
    }


    public void setReplicationTarget(ReplicaSetRegistry replicationTarget) {
        this.replicationTarget = replicationTarget;

        // The same registry goes to the flusher so that both use one replication target.
        sequencerGuard.setReplicator(replicationTarget);
    }

    /**
     * Starts all thread pools of this LogStage.
     */
    public void start() {
        sequencerStage.start();

        readStage.start();

        callbackStage.start();
    }

    /**
     * Shuts down all thread pools of this LogStage. The timeout is not used.
     */
    public void shutdown(long timeout) {
        sequencerStage.shutdown();

        readStage.shutdown();

        callbackStage.shutdown();
    }

    /**
     * Returns the sequencer executor for the given database.
     */
    public ShardExecutor sequence(String dbName) {
        return sequencerStage.acquire(dbName);
    }

    /**
     * Counterpart of sequence() for the callback pool.
     */
    public ShardExecutor callback(String dbName) {
        return callbackStage.acquire(dbName);
    }

    /**
     * Opens the database's log at the given last LSN and source LSN, with a new log file that
     * starts after the last LSN. The callback is invoked once the log is open.
     */
    public void openNew(ReplicaLogState databaseLog,
            LogSequenceNumber start,
            LogSequenceNumber end,
            Callback cb) {
        // Runs on the database's own task queue, so it is ordered with the writes submitted
        // there.
        databaseLog.execute(new OpenLogTask(this, databaseLog, start, end, true, cb));
    }

    /**
     * Synchronous variant that runs on the calling thread: it installs the database's latest log
     * file as its transaction log without queuing a task.
     */
    public void openExisting(ReplicaLogState databaseLog, LogSequenceNumber lastLsn) throws ErrorResponseException {
        databaseLog.setTransactionLog(dbManager.openLatestLogFile(databaseLog.getDatabaseName()));
    }

    /**
     * Opens the database's log at the given last LSN and source LSN, appending to its latest log
     * file. The callback is invoked once the log is open.
     */
    public void openExisting(ReplicaLogState databaseLog,
            LogSequenceNumber lastLsn,
            LogSequenceNumber lastVerifiedLsn,
            Callback cb) {
        // The log continues from a known position, so the last LSN must be present.
        assert lastLsn != null;
        databaseLog.execute(new OpenLogTask(this, databaseLog, lastLsn, lastVerifiedLsn, false, cb));
    }


    /**
     * Synchronous variant: the new file starts at lastLsn.next(), and lastLsn must not be null.
     */
    public void openNew(ReplicaLogState databaseLog, LogSequenceNumber lastLsn) throws ErrorResponseException {
        databaseLog.setTransactionLog(dbManager.createLogFile(databaseLog.getDatabaseName(), lastLsn.next()));
    }

    public boolean contains(String dbName) {
        return dbManager.hasNoOpenMarker(dbName);
    }

    public void removeDatabase(String dbName) {
        dbManager.forgetOpenMarker(dbName);
    }

    public void append(ReplicaLogState databaseLog,
            LogEntry entry,
            ReplicaSet followers,
            Callback succesCallback) {
        // The entry must still be unsequenced, because ProcessEntryTask assigns its LSN through
        // sequenceEntry on the database's queue.
        assert entry.getLsn() == null;

        assert entry != null && entry.getDatabaseId() != null : "unexpected log entry: " + entry;
        
        RequestTrace.logLine("DB:sequencer:serializeLogEntryPayload");
        
        try {
            // Serialization runs on the caller's thread before queuing. If it fails, the entry is
            // freed, the error is recorded on the DataStore and sent to the callback, and nothing
            // is queued.
            entry.prepareMessage();
        } catch (IOException e) {
            entry.free();
            reportWriteError(entry.getDatabaseId(), ErrorResponses.fromIOException(e), succesCallback);
            return;
        }
        
        RequestTrace.logLine("DB:sequencer:enqueue");
        
        // The same ReplicaLogState serves as both the log and the task owner. replicaSet may be
        // null, and a non-null one makes sequenceEntry call checkCanIssueLsn.
        databaseLog.execute(new ProcessEntryTask(this, databaseLog, databaseLog, entry, followers, succesCallback));
    }

    /**
     * Appends an entry that already carries its LSN, as appendSequenced asserts, and runs on the
     * caller's thread. The entry joins the batch with a null replica set.
     */
    public void processEntry(ReplicaLogState databaseLog,
            LogEntry entry,
            Callback cb) {
        try {
            // Every enter is matched by the exit in finally, whether the append succeeds or fails.
            databaseLog.counters.enter();

            if (entry.getEntryType() == LogEntryType.EPOCH_CHANGE) {
                // The epoch change is applied before validateEpoch, so the entry is checked
                // against the new epoch state.
                databaseLog.applyEpochChange((EpochChangeEntry) entry);
            }
            databaseLog.validateEpoch(entry);

            SegmentLayout segmentLayout = null;
            if (entry.getEntryType() == LogEntryType.UPDATE) {
                UpdateLogEntry updateEntry = (UpdateLogEntry) entry;
                if (updateEntry.isCheckpoint()) {
                    // The checkpoint layout is prepared before appendSequenced runs its gap check.
                    // A gap error still ends in the catch below, which frees the entry.
                    segmentLayout = updateProcessor.prepareCheckpoint(updateEntry);
                }
            }
            // Throws STORAGE_ERROR on an LSN gap before the entry is added to the batch, and
            // otherwise advances the current LSN to the entry's LSN.
            appendSequenced(databaseLog, entry);

            databaseLog.getBatch().append(entry, segmentLayout, null, cb);
        } catch (ErrorResponseException e) {
            // After a failure the entry is freed and the error goes to the callback. Unlike
            // append, nothing is recorded on the DataStore here.
            entry.free();

            cb.onFailure(e.getErrorResponse());

            return;
        } finally {
            databaseLog.counters.exit();
        }
    }


    /**
     * Appends an already serialized run of entries from firstLsn to lastLsn. firstEntry is used
     * only for the epoch check and the gap check.
     */
    public void processBuffer(ReplicaLogState databaseLog, ReusableBuffer source, String dbName,
            LogSequenceNumber firstLsn, LogSequenceNumber lastLsn,
            LogSequenceNumber firstSourceLsn, LogSequenceNumber lastSourceLsn,
            LogEntry firstEntry, Callback callback) {
        // The buffer must be unread, starting at position 0.
        assert source.position() == 0;

        // Both bounds must be set, not ZERO, and ordered, so a batch holding a single entry has
        // firstLsn equal to lastLsn.
        assert firstLsn != null && !firstLsn.equals(LogSequenceNumber.ZERO) &&
                lastLsn != null && !lastLsn.equals(LogSequenceNumber.ZERO)
                && firstLsn.compareWith(lastLsn) <= 0 : "invalid log batch for database " + dbName
                + ": first LSN=" + firstLsn + ", last LSN=" + lastLsn;

        // The source LSNs are optional, but a first source LSN requires a last one, because
        // checkBatchGap records sourceBatchEnd whenever sourceBatchStart is set.
        assert firstSourceLsn == null || lastSourceLsn != null : "invalid log batch for database " + dbName
                + ": first source LSN=" + firstSourceLsn + ", last source LSN=" + lastSourceLsn;

        try {
            databaseLog.counters.enter();

            databaseLog.validateEpoch(firstEntry);
            // Only the first entry is checked against the current LSN, and after that the log
            // jumps straight to lastLsn.
            checkBatchGap(databaseLog, firstLsn, lastLsn, firstSourceLsn, lastSourceLsn, firstEntry);
            databaseLog.getBatch().appendBuffer(source, firstLsn, lastLsn, firstSourceLsn, lastSourceLsn, callback);
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());

            return;
        } finally {
            databaseLog.counters.exit();
        }
    }

    /**
     * Reads one chunk of the database's log after the given LSN (the last one the reader has) and
     * hands the {@link LogReadResult} to the callback; with useFullLastEntries the chunk ends with
     * the last whole entry.
     */
    public void read(String dbName, LogSequenceNumber truncationLsn,
            boolean useFullLastEntries, Callback cb) {
        // Reads take the read pool's shard lock for this database instead of using the log's
        // own queue.
        readStage.lockShard(new ReadChunkTask(this, dbName, truncationLsn, null, useFullLastEntries, cb));
    }

    /** Reads one chunk of the database's log at the given position (see above). */
    public void read(String dbName, DBREPLICATION.LogPosition position,
                                   boolean useFullLastEntries, Callback cb) {
        // The position must name a non-empty file handle and a non-negative offset.
        assert position != null;
        assert position.getHandle() != null;
        assert ! position.getHandle().isEmpty();
        assert position.getOffset() >= 0;

        // The position variant passes a null truncation LSN, and the LSN variant above passes a
        // null position, so ReadChunkTask receives exactly one of the two.
        readStage.lockShard(new ReadChunkTask(this, dbName, null, position,
                            useFullLastEntries, cb));
    }

    /**
     * Truncates the open log file of the database right after the entry with the given LSN.
     */
    public void truncateLog(String dbName, ReplicaLogState databaseLog, LogSequenceNumber startLsn,
            Callback callback) {
        LogFile logFile;
        try {
            // The current file is resolved on the caller's thread before queuing, so the task
            // truncates the file that was current at this point. A failure here goes to the
            // callback, and no task is queued.
            logFile = databaseLog.getCurrentFile();
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());

            return;
        }

        databaseLog.execute(new TruncateLogTask(this, databaseLog, logFile, dbName, startLsn, callback));
    }

    /**
     * Works through the given manager rather than dbManager, and cuts the corrupted log file at
     * the replay state's last good offset. The replay state must report a corruption.
     */
    public boolean fixCorruptedLog(String dbName, LogReplayState replayState,
            TransactionLogManager partManager) throws ErrorResponseException {
        assert replayState.getCorruption() != null;

        return partManager.fixLogCorruption(dbName, replayState.getLogFile(), replayState.getLastGoodOffset());
    }

    public void purgeLogs(ReplicaLogState databaseLog, LogSequenceNumber loggedToLsn, Callback fileDeletedCallback) {
        // Purging is queued on the database's task queue like the other write operations, so it
        // runs after any entries appended before it.
        databaseLog.execute(new PurgeLogsTask(this, databaseLog, databaseLog, loggedToLsn, fileDeletedCallback));
    }

    /**
     * Drops the database's pending checkpoints from the checkpointer's queue (waiting for a
     * running one to end; their callbacks get an error), then lets new ones be queued again. Must
     * not be called from the checkpointer's threads.
     */
    public void purgeCheckpoints(ReplicaLogState databaseLog) {
        try {
            updateProcessor.abortPendingCheckpoints(databaseLog.getDatabaseName());
        } finally {
            // The database is unlocked in finally, so new checkpoints can be queued again even if
            // the abort throws an unchecked exception.
            updateProcessor.unlockDatabase(databaseLog.getDatabaseName());
        }
    }

    public void deleteLogs(String dbName) throws ErrorResponseException {
        // The logs are closed before they are deleted. If either step throws, the metrics below
        // are not cleared.
        dbManager.closeDatabaseLogs(dbName);
        dbManager.deleteAllLogs(dbName);

        // This is the same key the three static metrics are recorded under.
        String metricKey = DatabaseLogKeys.logKey(dbName, domainName);

        REserialization_METRIC.counter(metricKey).clear();
        SOURCE_LSN_METRIC.text(metricKey).clear();
        SEQUENCER_BUSY_TIME_METRIC.getOrCreate(metricKey).clear();
    }

    /**
     * Blocks until the queued CloseDatabaseTask has run. A failure to close the files comes back
     * out of future.get().
     */
    public void close(ReplicaLogState databaseLog) throws ErrorResponseException {
        RpcFuture future = RpcFuture.create();

        shutdown(databaseLog, future);

        future.get();
    }

    public void reset(ReplicaLogState databaseLog, Callback cb) {
        // The queued SequencerTask calls shutdown when it runs. That queues a CloseDatabaseTask,
        // so a reset closes the log only after the tasks queued before it, and cb receives the
        // close result.
        databaseLog.execute(new SequencerTask(this, databaseLog, databaseLog, cb));
    }

    public void shutdown(ReplicaLogState databaseLog, Callback cb) {
        // Uses appendEntry, not execute, and the callback receives the result of closing the log
        // files.
        databaseLog.appendEntry(new CloseDatabaseTask(this, databaseLog.getDatabaseName(), databaseLog, cb));
    }

    public void syncDatabase(ReplicaLogState databaseLog) throws ErrorResponseException {
        RpcFuture future = RpcFuture.create();

        // SyncTask does nothing except complete the future, so this call returns once the queue
        // reaches that task.
        databaseLog.appendEntry(new SyncTask(this, databaseLog.getDatabaseName(), future));

        future.get();
    }

    /**
     * Builds the three pools and names them from the prefix and domain. For example, an empty
     * prefix and domain "d1" give "Dblogs-d1", "Dblogr-d1" and "Dblogc-d1". The pool sizes and
     * queue limits are read from the constants at this moment.
     */
    public static LogStage create(String domainName,
                        TransactionLogManager transactionLogManager,
                        Checkpointer updateProcessor,
                        DataStore cleaner,
                        String logStagePrefix) {
        ObjectPool sequencerPool =
                new ObjectPool(SEQ_POOL_SIZE.get(), MAX_SEQ_QUEUE_LENGTH.get(), true,
                        logStagePrefix + "Dblogs-" + domainName);

        DynamicShardPool readPool =
                new DynamicShardPool(READ_POOL_SIZE.get(), MAX_READ_QUEUE_LENGTH.get(),
                        false, logStagePrefix + "Dblogr-" + domainName);

        ObjectPool callbackPool = new ObjectPool(WRITE_CALLBACK_POOL_SIZE.get(), MAX_CALLBACK_QUEUE_LENGTH.get(),
                true, logStagePrefix + "Dblogc-" + domainName);

        return new LogStage(sequencerPool, readPool, callbackPool, transactionLogManager, updateProcessor, cleaner, domainName);
    }

    /**
     * Only LogStage instances created afterwards see these sizes, because create() reads the
     * constants when it builds the pools.
     */
    public static void setTestConstants() {
        GlobalConstantsSetterForTests.setInteger(SEQ_POOL_SIZE.getName(), 1);
        GlobalConstantsSetterForTests.setInteger(READ_POOL_SIZE.getName(), 1);
        GlobalConstantsSetterForTests.setInteger(WRITE_CALLBACK_POOL_SIZE.getName(), 1);
    }

    /**
     * Computes and assigns the LSN for the current log entry.
     *
     * @return the @SegmentLayout if this is a checkpoint log entry else null.
     */
    SegmentLayout sequenceEntry(ReplicaLogState databaseLog, LogEntry entry,
            boolean needsAsyncReplication) throws ErrorResponseException {
        SegmentLayout segmentLayout = null;

        final ActiveLog transactionLog = databaseLog.getActiveLog();

        // This is the log's LSN before this entry. Epoch changes are checked against it and build
        // their new LSN from it.
        LogSequenceNumber previous = transactionLog.getCurrentLsn();

        assert entry.getLsn() == null : entry;

        LogSequenceNumber lsn;

        if (entry.getEntryType() == LogEntryType.EPOCH_CHANGE) {
            // An epoch change must not carry a source LSN.
            assert !entry.isSourceLsnAssigned() : "epoch changes must not be async-replicated";

            try {
                // An epoch change is serialized before its check so that a failure shows up as
                // IO_ERROR. A rejected change throws INVALID_ARGUMENTS and does not advance the
                // log.
                entry.prepareMessageFields();
                entry.preSerializePayload();
            } catch (IOException e) {
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e.getMessage());
            }

            if (!entry.isUpToLsn(previous)) {
                throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                        "Cannot assign LSN to epoch change log entry because it cannot be applied. Current LSN: "
                                + previous + ", log entry's last LSN from previous epoch: "
                                + ((EpochChangeEntry) entry).getLastLsn());
            }

            // The new epoch starts at sequence 1. For example, a previous LSN of epoch 4, sequence
            // 57 gives epoch 5, sequence 1.
            lsn = new LogSequenceNumber(previous.getEpochNo() + 1, 1L);

            entry.setLsn(lsn);

            assert entry.hasPrimaryDeviceId() : entry;

            // The epoch change is applied to the log state only after the entry holds its new LSN.
            databaseLog.applyEpochChange((EpochChangeEntry) entry);
        } else {
            if (needsAsyncReplication) {
                // Only entries that will be replicated asynchronously have to pass
                // checkCanIssueLsn before an LSN is issued.
                databaseLog.checkCanIssueLsn();
            }
            lsn = transactionLog.nextLsn();

            entry.setLsn(lsn);

            // The epoch is validated after the LSN is set, so the assigned LSN itself is checked.
            databaseLog.validateEpoch(entry);

            entry.checkLsnAssigned();

            if (entry instanceof UpdateLogEntry) {
                UpdateLogEntry updateEntry = (UpdateLogEntry) entry;

                LogRecordFilter recordStorage = databaseLog.getStorage();

                if (recordStorage == null) {
                    // db is being reinitialized
                    throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "Database %s is currently being reinitialized",
                            databaseLog);
                }

                // When the filter returns true, the entry's buffers are freed and rebuilt by
                // prepareMessage, and the sequence cache is flushed.
                if (recordStorage.filter(updateEntry)) {
                    updateEntry.free();

                    try {
                        updateEntry.prepareMessage();
                    } catch (IOException e) {
                        throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e.getMessage());
                    }

                    databaseLog.flushSequenceCache();
                }

                try {
                    // Each listener adds the records it holds for this LSN to the entry before the
                    // checkpoint layout and the final serialization are produced.
                    if (updateEntry.getRecords().getListeners() != null) {
                        for (RecordSource record : (java.util.List<RecordSource>) updateEntry.getRecords().getListeners()) {
                            for (IndexRecord2 actualRecord : record.getRecords(lsn)) {
                                try {
                                    updateEntry.appendRecord(actualRecord.toProto());
                                } catch (IOException e) {
                                    throw new ErrorResponseException(e);
                                }
                            }
                        }
                    }
                } catch (AssertionError e) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this, "Assertion when processing update %s",
                            updateEntry.getRecords());

                    FatalErrorHandler.handle(e);
                }

                if (updateEntry.isCheckpoint()) {
                    segmentLayout = updateProcessor.prepareCheckpoint(updateEntry);
                }
            }

            try {
                // Fields are prepared only now, after filtering and record collection, so the
                // serialized form includes any records that were added.
                entry.prepareMessageFields();

                entry.preSerializePayload();
            } catch (IOException e) {
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e.getMessage());
            }
        }

        entry.assignLsn(lsn);

        RequestTrace.logLine("DB:sequencer:lsnAssigned");


        // A source LSN, when present, also moves the database's current source LSN.
        if (entry.getSourceLsn() != null) {
            databaseLog.setCurrentLsn(entry.getSourceLsn());
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Sequencer pre-processed %s", entry);
        }

        try {
            entry.serialize();

            // The log's current LSN advances only after serialization succeeds. A serialization
            // failure throws IO_ERROR before the advance.
            transactionLog.advanceTo(lsn);
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "Cannot serialize log entry " + entry);
        }
        
        return segmentLayout;
    }


    /**
     * Checks that an entry which already carries its LSN continues the log without a gap, then
     * moves the log and any source LSN forward to it.
     */
    void appendSequenced(ReplicaLogState databaseLog, LogEntry of) throws ErrorResponseException {
        ActiveLog transactionLog = databaseLog.getActiveLog();

        LogSequenceNumber previous = transactionLog.getCurrentLsn();

        assert of.getLsn() != null;

        // A failed check throws STORAGE_ERROR, and the log's current LSN is left unchanged.
        if (!of.isUpToLsn(previous)) {
            throw new ErrorResponseException(RPC.ErrorType.STORAGE_ERROR,
                    "Gap in LSN sequence for " + databaseLog.getDatabaseName()
                            + ". Local LSN: " + previous + ", to append is operation " + of);
        }

        transactionLog.advanceTo(of.getLsn());

        if (of.getSourceLsn() != null) {
            databaseLog.setCurrentLsn(of.getSourceLsn());
        }
    }


    void checkBatchGap(ReplicaLogState databaseLog, LogSequenceNumber batchStart, LogSequenceNumber batchEnd,
                       LogSequenceNumber sourceBatchStart, LogSequenceNumber sourceBatchEnd, LogEntry firstEntry) throws ErrorResponseException {
        ActiveLog transactionLog = databaseLog.getActiveLog();

        // The check starts from the active log's current LSN, as in
        // appendSequenced.
        LogSequenceNumber previous = transactionLog.getCurrentLsn();

        // A failed check throws STORAGE_ERROR naming the whole batch range, and the log is not
        // advanced.
        if (!firstEntry.isUpToLsn(previous)) {
            throw new ErrorResponseException(RPC.ErrorType.STORAGE_ERROR,
                    "Gap in LSN sequence for " + databaseLog.getDatabaseName()
                            + ". Local LSN: " + previous + ", to append is batch with LSNs " + batchStart + " to " + batchEnd);

        }

        transactionLog.advanceTo(batchEnd);

        // The source LSN moves only when the batch carries source LSNs, and then straight to the
        // batch's last one.
        if (sourceBatchStart != null) {
            databaseLog.setCurrentLsn(sourceBatchEnd);
        }
    }

    /**
     * Logs the error at WARN and fails the callback without recording anything on the DataStore.
     */
    private void reportError(String dbName, RPC.RPCHeader.ErrorResponse err, Callback callback) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Error for database %s: %s", domainName, dbName, TextFormat.shortDebugString(err));

        callback.onFailure(err);
    }


    @Override
    public void onBatchComplete(LogBatch completed, boolean writeCompleted,
            RPC.RPCHeader.ErrorResponse writeError,
            RPC.RPCHeader.ErrorResponse replicationError) {
        // A write error is checked first, so if both errors are present the batch fails as a write
        // failure.
        if (writeError != null) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Could not write batch %s: %s",
                    domainName, completed, writeError);

            failBatch(completed, true, writeError);
        } else if (replicationError != null) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Could not replicate batch: %s: %s",
                    domainName, completed, replicationError);

            failBatch(completed, false, replicationError);
        } else {
            try {
                // If the database was closed in the meantime, the batch fails with an I/O error,
                // and no checkpoint, completion or replication follows.
                completed.requestLogWrite();
            } catch (ErrorResponseException e) {
                failBatch(completed, true, ErrorResponses.ioError("Cannot complete log batch " +
                        completed + ", because database was closed in the meantime"));

                return;
            }

            SegmentLayout checkpointSource = completed.getCheckpointSource();
            if (checkpointSource != null) {
                // The batch's completion callback moves to the checkpointer along with the
                // checkpoint layout.
                updateProcessor.enqueueInMemory(checkpointSource, completed.takeCompletionCallback());
            }


            if (writeCompleted && USE_LOG_WRITER_THREAD_FOR_CALLBACK.get()) {
                completed.complete(null);
            } else {
                // Otherwise completion waits for the record storage, through a LogWriteCallback
                // registered for this batch.
                completed.getRecordStorage().addCallback(new LogWriteCallback(this, completed.getDbName(), completed));
            }

            if (completed.getRecordStorage().isAcceptingWrites() && replicationTarget != null) {
                // FreeBatchCallback frees the batch after the refresh reports either outcome.
                // Otherwise the batch is freed here.
                replicationTarget.requestReplicaSetRefresh(completed,
                        new FreeBatchCallback(this, completed));
            } else {
                completed.free();
            }
        }
    }

    /**
     * Records the error on the DataStore, where writeCompleted tells writing from replication,
     * then completes the batch with the error and frees it.
     */
    private void failBatch(LogBatch failed, boolean writeCompleted,
            RPC.RPCHeader.ErrorResponse writeError) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Error during %s on database %s updates: %s", domainName,
                writeCompleted ? "writing" : "replication",
                failed.getDbName(), ErrorResponses.describe(writeError));

        errorHandler.setErrorResponse(failed.getDbName(), writeCompleted, writeError);

        failed.complete(writeError);
        failed.free();
    }


    /**
     * The callback is notified first, and then the error is recorded on the DataStore as a write
     * failure.
     */
    final void reportWriteError(String dbName, RPC.RPCHeader.ErrorResponse err, Callback callback) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Write error on database %s: %s",
                domainName, dbName, ErrorResponses.describe(err));

        callback.onFailure(err);

        errorHandler.setErrorResponse(dbName, true, err);
    }

    public TransactionLogManager getDbManager() {
        return dbManager;
    }

    public BatchFlusher getSequencerGuard() {
        return sequencerGuard;
    }

    /**
     * LogStage itself implements LogStageApi, so this returns the same instance.
     */
    public LogStageApi getLogStageApi() {
        return this;
    }
}
