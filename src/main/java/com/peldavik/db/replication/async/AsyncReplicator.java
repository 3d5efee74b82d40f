package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.database2.Database;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.DatabaseCreateEntry;
import com.peldavik.b.f.log.EpochChangeEntry;
import com.peldavik.b.f.log.InvalidEntryException;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.LogEntryType;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.replication.state.ChunkRequest;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.NoOpCallback;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Replicates a database from a source database by processing live logs from
 * the source and pulling logs in cases the live stream is not continuous. <br>
 */
public class AsyncReplicator
{
    /**
     * All out-of-order incoming log entries that have a higher LSN than the
     * current desired LSN are held in a backlog (only entries up to
     * #OUT_OF_ORDER_BACKLOG_LIMIT).
     * <p>
     * As soon as incoming logs cover the LSN of a backlog entry, that backlog
     * entry is merged in into the current incoming logs.
     */
    private static final IntegerConstant OUT_OF_ORDER_BACKLOG_LIMIT =
        new IntegerConstant("db.async.outOfOrderBacklogLimit", 5000);

    /**
     * Source LSN up to which logs have been processed.
     */
    volatile LogSequenceNumber sourceLsn;

    /**
     * The replication subscription of this instance.
     */
    private final ReplicationSubscription subscription;

    /**
     * Executes pull source logs tasks.
     */
    private ReplicationStateFetcher logPuller;

    /**
     * Divides replication tasks per database.
     */
    final ShardLocker taskQueue;

    /**
     * Request of the current log pull task.
     */
    volatile ChunkRequest pullRequest;

    /**
     * A pull logs request has been sent and its result is pending.
     */
    volatile boolean pullInProgress;

    /**
     * Sends log entries to be applied on the local database.
     */
    private final DatabaseStreamListener logSender;

    /**
     * Creates the replica to pull source logs from.
     */
    private final ReplicaFactory replicaFactory;

    /**
     * Live log entries with a source LSN beyond the current {@link #sourceLsn}.
     * They are applied as soon as the gap before them has been closed by
     * pulling the missing logs from the source database.
     */
    private LinkedList backlog;

    /**
     * State left by the most recent log entry evaluated in processLogBuffer; only OK lets
     * drainBacklog run, and STATE_MISSING triggers a pull.
     */
    private volatile ReplicationState replicationState;

    /**
     * Operation whose cancellation stops the replication.
     */
    private final CancellableTask operation;

    /**
     * The database to replicate.
     */
    final Database database;

    /**
     * Set once live logs have been sent for application.
     */
    volatile boolean liveStreamActive;

    /**
     * Mirror of the backlog size kept for describeState, which reads it without going through the
     * task queue.
     */
    private volatile int backlogSize;

    public AsyncReplicator(ReplicationSubscription subscription, Database database,
            DatabaseStreamListener logSender, ReplicationStateFetcher logPuller, CancellableTask operation,
            ReplicaFactory replicaFactory, ShardLocker taskQueue)
    {
        this.subscription = subscription;
        this.replicaFactory = replicaFactory;
        this.operation = operation;
        this.database = database;
        this.logSender = logSender;
        this.logPuller = logPuller;
        this.taskQueue = taskQueue;
        // The backlog is replaced by a fresh list whenever drainBacklog hands its entries to the
        // log sender, so it is not final.
        this.backlog = new LinkedList();
        this.replicationState = ReplicationState.INITIAL;
    }

    /**
     * Never returns null: before reportSourceLsn has initialized the source LSN, ZERO is reported.
     */
    LogSequenceNumber getSourceLsn()
    {
        LogSequenceNumber lsn = this.sourceLsn;
        if (lsn == null) {
            return LogSequenceNumber.ZERO;
        }

        return lsn;
    }

    /**
     * Hand over a list of serialized log entries for application on the local
     * database.
     *
     * @param sync
     *            called once the log entries have been processed. The buffer
     *            will be freed after the processing task ran.
     */
    public void queueLiveLogs(final ReusableBuffer logChunk, final Callback sync)
    {
        // Processing runs as a task sharded by database name, so chunks of one database are
        // handled one at a time and never interleave with pulled-log or drain tasks of that
        // database.
        taskQueue.lockShard(new ProcessLogTask(this, this.database.getName(), logChunk, sync));
    }

    /**
     * Initializes the source LSN from the local database if it is not known
     * yet and queues a task that handles the reported source LSN.
     */
    public void reportSourceLsn(LogSequenceNumber lsn) throws ErrorResponseException
    {
        // The first report seeds the source LSN from the local database; an empty database starts
        // at ZERO so later comparisons never see null.
        if (sourceLsn == null) {
            sourceLsn = this.database.getCurrentLsn();
            if (sourceLsn == null) {
                sourceLsn = LogSequenceNumber.ZERO;
            }
        }

        taskQueue.lockShard(new ReportSourceLsnTask(this, this.database.getName(), lsn));
    }

    /**
     * Tries to replicate a chunk of source logs (live or pulled).
     * Entries that conflict with the current state are detected and either
     * discarded (if they come from the past) or, for live logs, held in a
     * backlog until the missing logs have been pulled and processed.
     * <p>
     * When this method finishes (successfully) the #sourceLsn has the highest
     * source LSN of any log entry processed from the chunk.
     */
    void processLogBuffer(boolean live, final ReusableBuffer buffer, final Callback callback)
    {
        // A canceled operation fails the chunk without touching any state.
        if (operation.isCancelRequested()) {
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR, "Task was canceled because: "
                    + operation.getCancelReason()));
            return;
        }

        if (buffer == null || (buffer.remaining() == 0)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%d) Async. replication change stream for %s received " + "empty logbuffer (live: %s)", this.database
                            .getDeviceId(), this.database.getName(), live);
            callback.onFailure(
                    ErrorResponses.getErrorResponse(RPC.ErrorType.ENTITY_UNREADABLE, "Received empty log buffer"));
            return;
        }

        // Used only for error messages
        LogSequenceNumber smallestSourceLsn = null;
        LogSequenceNumber largestSourceLsn = null;

        // Working copy advanced entry by entry; it is published to sourceLsn only after the whole
        // chunk has been evaluated.
        LogSequenceNumber chunkSourceLsn = this.sourceLsn;

        List applyList = new ArrayList();

        while (buffer.position() < buffer.limit()) {
            assert buffer.position() < buffer.limit();

            int logOffset = buffer.position();
            LogEntry le;

            try {
                // Deserialization fails with ErrorResponseException or InvalidEntryException; both
                // are handled below.
                le = LogEntry.deserialize(buffer, logOffset, replicaFactory);
                // Advance past this entry before anything else, so a skipped (continue) entry
                // still moves the loop forward.
                buffer.position(logOffset + le.getSerializedSize());
                le.free();
            }
            catch (ErrorResponseException | InvalidEntryException e) {
                ErrorResponseException ex;

                // An invalid entry aborts a live chunk; a pulled chunk is
                // processed up to the invalid entry.
                if (e instanceof ErrorResponseException) {
                    ex = (ErrorResponseException) e;
                }
                else {
                    InvalidEntryException ie = (InvalidEntryException) e;
                    ex = ie.toErrorResponseException();
                }

                if (live) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%d) Could not process %s log chunk for "
                            + "database %s (starting at %s)" + "because a log entry is invalid (bufsize=%d, "
                            + "offset=%d), aborting log processing, error=%s.", this.database
                                    .getDeviceId(), live ? "live" : "fetched", this.database
                                            .getName(), smallestSourceLsn, buffer.limit(), logOffset, ex
                                                    .getErrorResponse());
                    callback.onFailure(ex.getErrorResponse());
                    return;
                }
                // For pulled logs, entries decoded before the invalid one are still applied and
                // the source LSN still advances.
                break;
            }

            if (smallestSourceLsn == null) {
                smallestSourceLsn = le.getLsn();
            }
            largestSourceLsn = le.getLsn();

            ReplicationState evaluation = null;
            try {
                // Evaluated against the chunk-local LSN, so consecutive entries in the same chunk
                // chain onto each other.
                evaluation = evaluateLogEntry(le, chunkSourceLsn);
            }
            catch (ErrorResponseException e) {
                callback.onFailure(e.getErrorResponse());
                return;
            }

            if (replicationState != evaluation) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%d) Async. replication %s of local database %s: %s > %s (when processing %s), "
                                + "backlog %s, live stream active: %s", this.database
                                        .getDeviceId(), live ? "live stream" : "pulled logs", this.database
                                                .getName(), replicationState, evaluation, le.getLsn(), describeBacklog(), liveStreamActive);
                replicationState = evaluation;
            }

            UpdateLogEntry updateLogEntry;
            if (le.getEntryType() == LogEntryType.DB_CREATE) {
                updateLogEntry = new UpdateLogEntry(null, ((DatabaseCreateEntry) le).getInitialRecords());
                updateLogEntry.setLsn(le.getLsn());
            }
            else if (le.getEntryType() == LogEntryType.UPDATE) {
                updateLogEntry = (UpdateLogEntry) le;
            }
            else {
                // Entries other than DB_CREATE and UPDATE, such as epoch changes, only advance the
                // chunk LSN when they follow it and are never sent for application.
                if (evaluation == ReplicationState.OK) {
                    chunkSourceLsn = le.getLsn();
                }
                continue;
            }

            switch (evaluation) {
                case OK:
                    applyList.add(updateLogEntry);
                    chunkSourceLsn = updateLogEntry.getLsn();
                    break;
                case STATE_MISSING:
                    // Only live entries are held back; a pulled entry beyond a gap is dropped,
                    // since a later pull from the source LSN returns it again.
                    if (live) {
                        addToBacklog(updateLogEntry);
                    }
                    break;
                case OBSOLETE:
                    break;
                default:
                    throw new UnsupportedOperationException(
                            "Unsupported error code: " + evaluation);
            }
        }

        // chunkSourceLsn stays null only if sourceLsn was still null and no entry advanced it;
        // then sourceLsn is left unchanged.
        if (chunkSourceLsn != null) {
            sourceLsn = chunkSourceLsn;
        }

        // Applying is asynchronous: the callback runs from ReplicationCallback after the sender
        // finishes, and the backlog is drained in ReplicationDoneTask instead of here.
        if (!applyList.isEmpty()) {
            assert replicationState == ReplicationState.OK;
            if (live) {
                liveStreamActive = true;
            }
            logSender.processEntries(subscription.getStreamId(), applyList, new ReplicationCallback(this, live, callback));
            return;
        }

        // Nothing new to apply, but the source LSN may now reach the backlog, so try to hand it
        // over.
        if (replicationState == ReplicationState.OK) {
            replicationState = drainBacklog();
        }

        if (replicationState == ReplicationState.STATE_MISSING) {
            if (live) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "(d:%d) Async. replication has detected a gap in live stream for %s" + " after source LSN %s"
                                + " (backlog %s) when processing [%s, %s], fetching logs",
                        this.database.getDeviceId(), this.database.getName(), this.sourceLsn, describeBacklog(), smallestSourceLsn, largestSourceLsn);
            }
            else {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "(d:%d) Async. replication could not close gap for %s" + " after source LSN %s"
                                + " (backlog %s) when processing [%s, %s], fetching logs",
                        this.database.getDeviceId(), this.database.getName(), this.sourceLsn, describeBacklog(), smallestSourceLsn, largestSourceLsn);
            }
            // Does nothing if a pull is already pending or the operation is canceled.
            pullSourceLogs();
        }
        // Success means the chunk was consumed, not that the gap is closed; a pull may still be
        // running.
        callback.onSuccess(this.sourceLsn);
    }

    /**
     * Adds the entry to the backlog.
     * <p>
     * Logs in the backlog must always constitute a non-gapped, sequential
     * set of log entries. Hence if the new entry does not follow the last
     * entry of the backlog, the backlog is cleared.
     *
     * @param le The {@link LogEntry} to add to the backlog.
     */
    private void addToBacklog(UpdateLogEntry le)
    {
        int backlogSize = backlog.size();
        // With the default limit of 5000, the 5001st entry evicts the oldest one, so the backlog
        // keeps the newest entries.
        if (backlogSize >= OUT_OF_ORDER_BACKLOG_LIMIT.get()) {
            LogEntry first = (LogEntry) backlog.removeFirst();
            // Records the size read before eviction, so the mirror is one too high until the
            // increment below.
            this.backlogSize = backlogSize;
            first.free();
        }

        // The new entry must follow the last entry of the backlog, otherwise
        // the backlog has a gap and is discarded.
        if (!backlog.isEmpty() && !le.isUpToLsn(((UpdateLogEntry) backlog
                .getLast()).getLsn())) {
            backlog.clear();
            this.backlogSize = 0;
        }

        backlog.addLast(le);
        this.backlogSize++;
    }

    /**
     * Drops backlog entries older than the source LSN and sends the backlog to
     * the applier once its first entry follows the source LSN.
     *
     * @return {@link ReplicationState#OBSOLETE} if the backlog is empty;
     *         {@link ReplicationState#STATE_MISSING} if a gap was detected;
     *         {@link ReplicationState#OK} if the backlog entries were sent
     *              for application.
     */
    final ReplicationState drainBacklog()
    {
        while (!backlog.isEmpty()) {
            UpdateLogEntry first = (UpdateLogEntry) backlog.peekFirst();
            // Stop dropping as soon as the first entry continues the source LSN; it and all later
            // entries get applied.
            if (first.isUpToLsn(sourceLsn)) {
                // The backlog continues the source LSN.
                break;
            }

            int relativePosition = first.getLsn().compareWith(sourceLsn);
            // The first entry lies beyond the source LSN without continuing it, so the backlog
            // must wait for pulled logs.
            if (relativePosition > 0) {
                // Gap between the source LSN and the backlog.
                return ReplicationState.STATE_MISSING;
            }
            else {
                // We don't need to apply entries in the backlog that are
                // older than the current source LSN.
                backlog.removeFirst();
                backlogSize--;
            }
        }

        if (!backlog.isEmpty()) {
            // The whole backlog is contiguous, so after sending it the source LSN jumps to its
            // last entry.
            sourceLsn = ((UpdateLogEntry) backlog.peekLast()).getLsn();
            LinkedList applyList = backlog;
            this.backlog = new LinkedList();
            backlogSize = 0;
            // Sent without waiting for completion; failures of this send are not reported to any
            // caller.
            logSender.processEntries(subscription.getStreamId(), applyList, NoOpCallback.instance());

            return ReplicationState.OK;
        }

        return ReplicationState.OBSOLETE;
    }

    /**
     * Detected gap in the logs -> retrieve missing logs from the source.
     */
    final void pullSourceLogs()
    {
        // At most one pull per replicator; the flag is cleared in PullCallback.onError or when the
        // pulled result is handled.
        if (pullInProgress) {
            return;
        }

        if (operation.isCancelRequested()) {
            return;
        }

        DeviceId remoteSource;
        try {
            // The replica to pull from is created from the subscription's target device id, passed
            // as a decimal string.
            remoteSource = replicaFactory.createReplica(Long.toString(subscription
                    .getTargetDeviceId()));
        }
        catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%d) Could not start pulling source logs for database %s: %s",
                    this.database.getDeviceId(), this.database.getName(), TextFormat.shortDebugString(e.getErrorResponse()));
            return;
        }

        // Set only after the replica was created, so a failed creation leaves a later pull
        // possible.
        pullInProgress = true;

        // Pulls start at the current source LSN, which is the last processed entry.
        pullRequest = new ChunkRequest(subscription.getSourceDatabaseName(), remoteSource, sourceLsn);

        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Fetching logs from source for database %s (%s), backlog %s",
                this.database.getDeviceId(), this.database.getName(), pullRequest, describeBacklog());
        logPuller.fetchMissingStateWithPreference(pullRequest, operation, subscription, new PullCallback(this));
    }

    /** Check the log and return {@link ReplicationState#OK} if it has to be applied
     * on the local database. All other cases are subsumed under the two
     * other {@link ReplicationState}s:
     * <p>
     * 1. The logs came from the past (their source LSN is smaller or equal to the
     * given source LSN). In that case
     * {@link ReplicationState#OBSOLETE} is returned.
     * <p>
     * 2. In case we detect a gap, we must ensure that the associated source
     * logs are fetched, hence this method returns
     * {@link ReplicationState#STATE_MISSING}.
     *
     * @return {@link ReplicationState#OK} if the log should be applied
     */
    ReplicationState evaluateLogEntry(LogEntry le, LogSequenceNumber sourceLsn) throws ErrorResponseException
    {
        assert le.getLsn() != null : "unexpected log entry: " + le;
        assert !le.isSourceLsnAssigned() : "unexpected log entry: " + le;
        assert le.getSourceLsn() == null : "unexpected log entry: " + le;

        // isUpToLsn is checked first, so an entry continuing the source LSN is accepted before any
        // ordering checks.
        if (le.isUpToLsn(sourceLsn)) {
            // Directly follows the source LSN.
            return ReplicationState.OK;
        }

        assert le.getEntryType() != LogEntryType.DB_CREATE : "must not miss DB creation " + le.describe()
            + " local source LSN: " + sourceLsn;

        // An epoch change that precedes the source LSN within its epoch conflicts with the applied
        // history and fails the whole chunk.
        if (le.getEntryType() == LogEntryType.EPOCH_CHANGE && ((EpochChangeEntry) le)
                .precedesInEpoch(sourceLsn)) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "Unexpected source LSN conflict with"
                    + " asynchronously replicated log record: " + le.describe() + " cannot be applied to source LSN "
                    + sourceLsn);
        }

        // Equal or older LSNs were already processed and are skipped.
        if (le.getLsn().compareWith(sourceLsn) <= 0) {
            return ReplicationState.OBSOLETE;
        }

        // sourceLsn < le.sourceLsn
        return ReplicationState.STATE_MISSING;
    }


    public String describeState()
    {
        return "Current source LSN: " + sourceLsn + "\n"
            + "Latest live stream result: " + replicationState + "\n"
            + "Live stream was active: " + liveStreamActive + "\n"
            + "Current log pull request: " + pullRequest + " (in progress: "
            + pullInProgress + ")\n"
            + "Backlog size: " + backlogSize;
    }

    private String describeBacklog()
    {
        return backlog.isEmpty() ? "empty"
            : ("[" + ((UpdateLogEntry) backlog.peekFirst()).getLsn() + ", " + ((UpdateLogEntry) backlog
            .peekLast()).getLsn() + "]");
    }

    boolean isBacklogEmpty()
    {
        return backlog.isEmpty();
    }
}
