/*
 * Handles replication requests that arrive at a backup: replica set updates from a primary, and
 * batches of log entries to apply. processReplicaSetUpdate stores the received set with the local
 * device appended, checks the local database's state and role, then schedules replication from the
 * local LSN toward the sender's next LSN. replicateLogEntries decodes a records buffer into
 * entries and checks the batch's LSN bounds. It then passes a single complete entry to
 * applyRemoteUpdate, or the whole batch to the backup LogApplier. A STATE_MISSING result leads to
 * replayLogEntry or replayLogEntryBatch, which retry after replaying the backlog and otherwise
 * keep same-epoch updates there and start replication from the sender. Both request paths refuse
 * work until initialize has run.
 */
package com.peldavik.db.replication;

import com.google.protobuf.ByteString;
import com.peldavik.database.MetricKeys;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.db.log.ApplyResult;
import com.peldavik.replication.log.LogApplier;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.EpochChangeEntry;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.LogEntryType;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.b.f.replica.LogRecordIterator;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.db.task.ReplicationTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.List;
import lombok.SneakyThrows;

/**
 * Backup-side request handling for replication; the Callback passed in is completed either
 * directly here or by the callback object handed to the LogApplier when it reports OK.
 */
public class RequestContext {
    /**
     * Set to 1.0 for a database when a replica set update arrives while the local replica holds a
     * primary role, so that case shows up in metrics.
     */
    private static final Metric backupOperationMetric =
            new Metric("/db/backup/operation_as_primary",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Received backup operation as primary");

    /**
     * Identity of this device, appended to incoming replica sets and used as the "(d:...)" prefix
     * of log and error messages.
     */
    final DeviceId localId;

    private final DatabaseSystem databaseSystem;
    private final ReplicationManager2 recoveryHandler;
    private final BlockCache blockCache;
    /**
     * Serves both to decode records in a buffer (through LogRecordIterator) and to create the
     * replica handle for a sender when replication is started.
     */
    private final ReplicaFactory logEntryFactory;
    /**
     * Applier used to apply log entries received as a backup.
     */
    private LogApplier backupLog;
    /**
     * Guards both request paths; while false they answer RETRY_OTHER_IMMEDIATELY instead of
     * touching the applier.
     */
    private boolean initialized;

    public RequestContext(DeviceId localId, DatabaseSystem databaseSystem,
                          ReplicationManager2 recoveryHandler,
                          BlockCache blockCache, ReplicaFactory logEntryFactory) {
        this.localId = localId;
        this.databaseSystem = databaseSystem;
        this.recoveryHandler = recoveryHandler;
        this.blockCache = blockCache;
        this.logEntryFactory = logEntryFactory;
    }

    /**
     * Builds a new applier named after the local id string each time it is called, replacing any
     * earlier one, and only then opens the request paths.
     */
    public void initialize(LogStage logStage) {
        backupLog = new LogApplier(localId.getIdString(), logStage);
        initialized = true;
    }

    /**
     * Only closes the request paths; the current applier is left in place and is reused if the
     * flag is set again.
     */
    public void deactivate() {
        initialized = false;
    }

    /**
     * Checks the lease state of each database with a replica set as a request to it would
     * (ReplicationManager.ensureLease); a database whose lease does not allow serving is logged.
     */
    public void checkLeases() {
        for (String databaseName : databaseSystem.getDatabaseNames()) {
            // Databases without a replica set have nothing to lease and are skipped.
            if (recoveryHandler.getReplicaSet(databaseName) == null) {
                continue;
            }
            try {
                recoveryHandler.ensureLease(databaseName, recoveryHandler.getReplica(databaseName));
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Lease check of database %s: %s", localId, databaseName,
                        e.getMessage());
            }
        }
    }

    /**
     * Update the replica set for the given database on the backup and start
     * a replication up to the next LSN given by the sender.
     *
     * @param databaseName the name of the database
     * @param newSet       the replica set as received from the primary
     */
    @SneakyThrows
    public void processReplicaSetUpdate(DeviceId sender, String databaseName,
                                        ReplicaSet newSet,
                                        LogSequenceNumber nextLsn, Callback done) {
        // Refused with a retry-elsewhere error so the sender can move on to another replica
        // instead of failing.
        if (!initialized) {
            done.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "database system not initialized yet"));
            return;
        }

        // Copied into a new list so the local id can be appended without changing the received
        // set. The assert requires that the primary's set does not already hold this device.
        List<DeviceId> list = new ArrayList<>(newSet.getReplicas());
        assert !list.contains(localId): newSet + " contains " + localId;
        // add the local DBS as a replica for itself
        list.add(localId);
        // Rebuilt with the received version. Example: a set [A, B] at version 7 received on C is
        // stored as [A, B, C] at version 7.
        newSet = new ReplicaSet(list, newSet.getVersion());

        try {
            // The set is persisted against nextLsn before any state or role check, so it stays
            // stored even when one of the checks below refuses the update.
            blockCache.storeReplicaSet(databaseName, nextLsn, newSet.toProto());
        } catch (ErrorResponseException e) {
            done.onFailure(e.getErrorResponse());
            return;
        }

        final Database database;
        try {
            database = databaseSystem.prepareEntry(databaseName);
        } catch (ErrorResponseException e) {
            done.onFailure(e.getErrorResponse());
            return;
        }
        DatabaseState dbState = database.getState();
        // These five states cannot take a replica set; the sender gets an IO_ERROR naming the
        // state.
        if (dbState == DatabaseState.BAD_STATE ||
                dbState == DatabaseState.INITIALIZING ||
                dbState == DatabaseState.RESETTING ||
                dbState == DatabaseState.PURGING ||
                dbState == DatabaseState.DELETED) {
            done.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR,
                    "cannot process incoming replica set with LSN %s for %s because local database is in state %s", nextLsn, databaseName, dbState));
            return;
        }
        final ReplicaSetState rss = database.getReplicationState();
        ReplicaRole role = rss.getState().getRole();
        // A replica acting as primary does not accept a set from another device. The metric is
        // raised and the sender gets INVALID_STATE.
        if (role == ReplicaRole.PRIMARY || role == ReplicaRole.PRIMARY_RESETTING) {
            backupOperationMetric.set(MetricKeys.forDatabase(databaseName, localId.toString()), 1.0);
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Refusing remote replica set %s for %s in state %s (%s)", localId, newSet, database.getName(), role, rss.getState());
            done.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_STATE, "(d:%s) refusing remote replica set in state %s", localId, role));
            return;
        }

        // start replication from the current lsn of the database until the
        // next LSN - according to the sender of the replica set
        LogSequenceNumber dbLsn = LogSequenceNumber.ZERO;
        // Only an ACTIVE database contributes its LSN; in any other allowed state the range starts
        // at ZERO.
        if (database.getState() == DatabaseState.ACTIVE) {
            dbLsn = database.getLsn();
        }
        try {
            // The range runs from the local LSN to nextLsn.next() and pulls entries from the
            // sender.
            ReplicationTask task = recoveryHandler.startReplicationRange(databaseName, dbLsn, nextLsn.next(), sender, recoveryHandler.getReplica(databaseName));
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Applied new replica set %s (%s) as received from primary d:%s for database %s (current state: %s), scheduled task: %s", localId, newSet, nextLsn, sender, databaseName, database.getState(), task != null);
            // Success only means a task was scheduled; the replication itself finishes later.
            if (task != null) {
                done.onSuccess(null);
            } else {
                done.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR, "(d:" + localId + ") could not schedule task for new replica set of " + databaseName));
            }
        }  catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Starting task for new replica set %s of %s failed: %s", localId, newSet, databaseName, e.getMessage());
            done.onFailure(e.getErrorResponse());
        }
    }

    /**
     * Decodes only the first record, starting at buffer offset 0, to get a printable description,
     * and frees that entry before returning. An empty buffer yields a placeholder text.
     */
    private String describeFirstEntry(String databaseName,
            ReusableBuffer recordsBuffer, final int recordsBufferOffset) {
        LogRecordIterator iterator = new LogRecordIterator(databaseName, recordsBuffer, 0, logEntryFactory);
        if (!iterator.hasNext()) {
            return "<empty batch>";
        }
        LogEntry e = iterator.nextEntry();
        String description = e.describe();
        e.free();
        return description;
    }

    /**
     * Applies one entry through the backup applier and picks the follow-up from its result; on OK,
     * LogEntryCallback completes done.
     */
    private void applyRemoteUpdate(Database database, ReplicaSetState rss,
            LogEntry updateLogEntry, ReusableBuffer recordsBuffer,
            final int recordsBufferOffset, LogSequenceNumber currentLsn,
            LogSequenceNumber nextLsn, long enqueueTimestamp,
            ByteString senderId, Callback done) {
        final ApplyResult type = backupLog.applyEntry(database, updateLogEntry,
                currentLsn, nextLsn, enqueueTimestamp,
                new LogEntryCallback(this, done, updateLogEntry));
        switch (type) {
            case STATE_MISSING:
                replayLogEntry(database, rss, updateLogEntry, currentLsn, senderId, done);
                break;
            case OBSOLETE:
                // The entry is freed here, so the log text that follows decodes the first record
                // again from the buffer.
                updateLogEntry.free();
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Ignoring remote update %s for %s in state %s, local LSN = %s",
                        localId, describeFirstEntry(rss.getDatabaseName(), recordsBuffer, 0), rss.getDatabaseName(), rss, currentLsn);
                done.onFailure(ErrorResponses.ioError("(d:" + localId + ") obsolete LogEntry, local LSN: " + currentLsn));
                break;
            case CONFLICTING:
                updateLogEntry.free();
                // A conflicting result is handled as an epoch change. The log is truncated between
                // the entry's last LSN and the local LSN, and EpochConflictTruncateCallback takes
                // over answering done.
                EpochChangeEntry ece = (EpochChangeEntry) updateLogEntry;
                backupLog.truncateLog(database, ece.getLastLsn(), currentLsn,
                        new EpochConflictTruncateCallback(this, done, updateLogEntry, currentLsn));
                break;
            case OK: // passed to subcallback
                break;
            default:
                break;
        }
    }

    /**
     * Backup: Apply the given ops which form a batch of log entries starting at
     * the given start LSN. If the entries are not applicable because of
     * missing state, start state transfer in recoveryHandler.
     */
    @SneakyThrows
    public void replicateLogEntries(final String databaseName,
            ByteString senderId, LogSequenceNumber startLsn,
            LogSequenceNumber nextLsn, ReusableBuffer recordsBuffer,
            Callback done) {
        // Decoding the first entry for this message costs an extra parse, so it only happens with
        // debug logging on.
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) replicate %s",
                    localId, describeFirstEntry(databaseName, recordsBuffer, 0));
        }

        if (!initialized) {
            done.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "database system not initialized yet"));
            return;
        }

        // entrySizes receives each entry's start offset, read before the entry is decoded.
        // Example: two records of 40 and 60 bytes give offsets [0, 40].
        LogRecordIterator iterator = new LogRecordIterator(databaseName,
                recordsBuffer, 0, logEntryFactory);
        List<LogEntry> logEntries = new ArrayList<>();
        List<Integer> entrySizes = new ArrayList<>();
        while (iterator.hasNext()) { // rough sanity check for the whole batch
            try {
                int offset = iterator.getOffset();
                logEntries.add(iterator.nextEntry());
                entrySizes.add(offset);
            } catch (RuntimeException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Backup %s received incomplete log entry in batch from %s size %d: %s",
                        localId, senderId.toStringUtf8(),
                        recordsBuffer.remaining(), e);
                break;
            }
        }
        // Nothing decodable at all is answered with IO_ERROR.
        if (logEntries.isEmpty()) {
            done.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR,
                    "(d:%s) received incomplete LogEntry from d:%s",
                    localId, senderId.toStringUtf8()));
            return;
        }

        // The first entry's LSN must equal startLsn and the last entry's must equal nextLsn.
        // Example: startLsn 5:10 and nextLsn 5:12 accept entries 5:10, 5:11, 5:12, while a batch
        // ending at 5:11 is freed and refused.
        LogSequenceNumber lastLsn = logEntries.get(0).getLsn();
        LogSequenceNumber nextReceivedLsn =
                logEntries.get(logEntries.size() - 1).getLsn();
        if (!lastLsn.equals(startLsn) || !nextReceivedLsn.equals(nextLsn)) {
            for (LogEntry entry : logEntries) {
                entry.free();
            }
            done.onFailure(
            ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR, "(d:%s) received " +
                    "inconsistent LogEntry batch from d:%s, expected %s-%s, got %s-%s",
                    localId, senderId.toStringUtf8(), startLsn, nextLsn,
                    lastLsn, nextReceivedLsn));
            return;
        }

        // peekEntry is used here, unlike the prepareEntry and getEntry lookups in the other
        // methods.
        final Database database = databaseSystem.peekEntry(databaseName);
        final ReplicaSetState rss = database.getReplicationState();

        LogSequenceNumber currentLsn = database.getLsn();
        LogSequenceNumber maxLsn = database.getEndLsn();
        // Passed to the applier as the enqueue timestamp on the single-entry path.
        long sequencedTimestamp = database.getLog().getPrimaryDeviceId();
        long syncTimestamp = database.getSyncTimestamp();

        try {
            // While the backup is still syncing, updates of its current epoch are parked in the
            // backlog for later replay, and the sender is refused.
            if (rss.getState().getRole() == ReplicaRole.BACKUP_SYNCING) {
                // keep only updates for the current epoch in the backlog
                for (LogEntry logEntry : logEntries) {
                    if (isUpdateForEpoch(logEntry, currentLsn)) {
                        logEntry.free();
                        database.getReplicaBacklog().addEntry(logEntry);
                    } else {
                        logEntry.free();
                    }
                }
                done.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR,
                        "(d:%s) refusing update for %s from d:%s in state BACKUP_SYNCING",
                        localId, database.getName(), senderId.toStringUtf8()));
                return;
            }
        } finally {
            // Runs on both the refusing path and the normal path, resetting the sync timestamp to
            // the value read before the role check.
            database.setSyncTimestamp(syncTimestamp);
        }
        assert logEntries.size() > 0;
        assert recordsBuffer.position() == 0;

        final LogSequenceNumber startLsnInBatch = logEntries.get(0).getLsn();

        // A single complete entry goes through applyRemoteUpdate. A single incomplete entry falls
        // through to the batch path below.
        if (logEntries.size() == 1 && !logEntries.get(0).isIncomplete()) {
            // short path for a single entry in the batch
            assert !logEntries.get(0).isSourceLsnAssigned() : logEntries.get(0);
            applyRemoteUpdate(database, rss, logEntries.get(0), recordsBuffer, 0,
                    currentLsn, maxLsn, sequencedTimestamp, senderId, done);
            return;
        }
        // Every entry on the batch path must be incomplete, must not have a source LSN assigned,
        // and must be a non-checkpoint update; the cast assumes the last of these.
        for (LogEntry entry : logEntries) {
            assert !entry.isSourceLsnAssigned() : entry;
            assert entry.isIncomplete() : entry;
            assert !((UpdateLogEntry) entry).isCheckpoint() : entry;
        }

        // On OK, DatabaseLsnCallback owns the entries and completes done.
        final ApplyResult type = backupLog.applyBatch(database, databaseName,
                currentLsn, startLsnInBatch, logEntries, entrySizes,
                recordsBuffer, new DatabaseLsnCallback(this, done, databaseName,
                        startLsnInBatch));
        switch (type) {
            case STATE_MISSING:
                // The same list, offsets and buffer are passed on, so replayLogEntryBatch is
                // responsible for freeing or storing the entries.
                replayLogEntryBatch(database, rss, currentLsn, startLsnInBatch,
                        logEntries, entrySizes, recordsBuffer, senderId, done);
                break;
            case OBSOLETE:
                for (LogEntry entry : logEntries) {
                    entry.free();
                }
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Ignoring remote update batch %s for %s in state %s, local LSN = %s",
                        localId, describeFirstEntry(databaseName, recordsBuffer, 0), databaseName, rss, currentLsn);
                // The whole batch is dropped, and done fails with the local LSN in the message.
                done.onFailure(ErrorResponses.ioError("(d:" + localId + ") obsolete in batch, current: " + currentLsn));
                break;
            case CONFLICTING:
                // The batch applier is not expected to report a conflict; only the assert reacts
                // to it.
                assert type != ApplyResult.CONFLICTING : "processBackupUpdateBatch does not return CONFLICTING";
                break;
            case OK: // passed to subcallback
                break;
            default:
                break;
        }
    }

    /**
     * Retries a STATE_MISSING entry after replaying the backlog; if that does not help, parks the
     * entry and starts replication from the sender.
     */
    @SneakyThrows
    private void replayLogEntry(Database database, ReplicaSetState rss, LogEntry
            entry, LogSequenceNumber currentLsn, ByteString senderId, Callback done) {
        ReplicaBacklog backlog = database.getReplicaBacklog();
        // When the backlog replays, the local LSN has moved, so both the retry and the fallback
        // below use the refreshed value.
        if (backlog.applyBacklog(database, backupLog)) {
            currentLsn = database.getLsn();
            final LogSequenceNumber nextLsn = database.getEndLsn();
            final ApplyResult newType = backupLog.applyEntry(database, entry,
                    currentLsn, nextLsn, -1L, new LogEntryStoreCallback(this, done, entry));
            assert newType != ApplyResult.OBSOLETE : "Local " + currentLsn + ", to apply " + entry;
            switch (newType) {
                case OK: // passed to subcallback
                    return;
                case OBSOLETE:
                    entry.free();
                    done.onFailure(ErrorResponses.ioError("(d:" + localId + ") obsolete after oob replay LogEntry: " + entry.getLsn()));
                    return;
                case CONFLICTING:
                    done.onFailure(ErrorResponses.ioError("(d:" + localId + ") EPOCH_CHANGE not abutting while trying backlog: " + entry.describe() + " local: " + currentLsn));
                    entry.free();
                    return;
                // Leaves the switch and continues with the backlog-and-replication path below.
                case STATE_MISSING:
                    // fall through to start state transfer for the update
                    break;
                default:
                    break;
            }
        }

        // backlog was empty or replaying the backlog did not do the trick..
        // -- apply incoming entry to the backlog
        if (!isUpdateForEpoch(entry, currentLsn)) {
            entry.free();
        } else {
            entry.free();
            backlog.addEntry(entry);
        }

        // Replication restarts from the local LSN against a replica created from the sender id.
        recoveryHandler.startReplication(rss.getDatabaseName(), currentLsn,
                logEntryFactory.createReplica(senderId.toStringUtf8()), rss);

        // The sender still gets INVALID_STATE even though replication was just started, so it
        // knows this entry was not applied.
        done.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_STATE, "(d:"
                + localId + ") Could not process log entry " + entry + " for "
                + rss.getDatabaseName() + " because state is missing: local LSN = " + currentLsn
                + ",  backlog " + backlog));
    }

    /**
     * if all log entries were out-of-sync (stale or missing state) collect them
     * in the backlog
     */
    @SneakyThrows
    private void replayLogEntryBatch(Database database, ReplicaSetState rss,
            LogSequenceNumber currentLsn, LogSequenceNumber nextLsn,
            List<LogEntry> logEntries, List<Integer> entrySizes,
            ReusableBuffer recordsBuffer, ByteString senderId, Callback done) {
        // Same flow as replayLogEntry, for a whole batch; on success the batch is answered through
        // ReplicaSetLsnCallback.
        ReplicaBacklog backlog = database.getReplicaBacklog();
        // replay entries from backlog
        if (backlog.applyBacklog(database, backupLog)) {
            currentLsn = database.getLsn();
            // On OK the entries are handed to ReplicaSetLsnCallback. Here nextLsn holds the first
            // LSN of the batch, not its end.
            final ApplyResult newType = backupLog.applyBatch(database,
                    rss.getDatabaseName(), currentLsn, nextLsn, logEntries,
                    entrySizes, recordsBuffer, new ReplicaSetLsnCallback(this, done,
                            rss, nextLsn));
            // After a successful backlog replay, the batch is expected to be neither obsolete nor
            // conflicting.
            assert newType != ApplyResult.OBSOLETE &&
                    newType != ApplyResult.CONFLICTING:
                    "Local " + currentLsn + ", to apply " +
                            describeFirstEntry(rss.getDatabaseName(), recordsBuffer, 0);
            switch (newType) {
                case OK: // passed to subcallback
                    return;
                case OBSOLETE:
                    for (LogEntry entry : logEntries) {
                        entry.free();
                    }
                    done.onFailure(ErrorResponses.ioError("(d:" + localId + ") obsolete batch LogEntry after oob replay, local LSN: " + currentLsn));
                    return;
                case CONFLICTING:
                    assert newType != ApplyResult.CONFLICTING : "processBackupUpdateBatch does not return CONFLICTING";
                    break;
                case STATE_MISSING:
                    // fall through to start state transfer for the update
                    break;
                default:
                    break;
            }
        }
        // Each entry is sorted on its own, so a batch spanning an epoch boundary keeps only the
        // updates of the backup's epoch.
        for (LogEntry entry : logEntries) {
            if (!isUpdateForEpoch(entry, currentLsn)) {
                entry.free();
            } else {
                entry.free();
                backlog.addEntry(entry);
            }
        }
        // Replication starts once per batch, from the local LSN, which is refreshed if the backlog
        // replay succeeded.
        recoveryHandler.startReplication(rss.getDatabaseName(), currentLsn,
                logEntryFactory.createReplica(senderId.toStringUtf8()), rss);

        done.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_STATE, "(d:"
                + localId + ") Could not process log entry batch of "
                + logEntries.size() + " entries starting with " + nextLsn.toString()
                + " for " + rss.getDatabaseName() + " because state is missing: local LSN = " + currentLsn
                + ",  backlog " + backlog));
    }

    /**
     * true iff a LogEntry is an update for the epoch no. of the given LSN.
     *
     * @param epoch The LSN whose epoch no. the backup is at.
     */
    private boolean isUpdateForEpoch(LogEntry logEntry, LogSequenceNumber epoch) {
        // Example: with the backup at 3:9, an UPDATE at 3:17 matches, an UPDATE at 4:1 does not,
        // and any non-UPDATE entry in epoch 3 does not.
        return logEntry.getEntryType() == LogEntryType.UPDATE &&
                logEntry.getLsn().getEpochNo() == epoch.getEpochNo();
    }

    /**
     * Forwards a replication error to the caller and marks the database as
     * erroneous.
     */
    final void handleReplicationError(RPC.RPCHeader.ErrorResponse error,
                                      String databaseName, String logEntry,
                                      Callback done) {
        // The logEntry argument is a description string used only in messages.
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Could not process received log entry %s for %s: %s",
                localId, logEntry, databaseName, error.getErrorMessage());

        final Database entry;
        try {
            // look up the entry to mark it as erroneous
            entry = databaseSystem.getEntry(databaseName);
        } catch (ErrorResponseException e) {
            done.onFailure(e.getErrorResponse());
            return;
        }

        // Retry errors are expected during failover and stay at info level; every other type is
        // also logged as a warning with the full error description.
        if ((error.getErrorType() != RPC.ErrorType.RETRY_OTHER_IMMEDIATELY)
                && (error.getErrorType() != RPC.ErrorType.RETRY)) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Could not write log entry %s for %s to disk: %s",
                    localId, logEntry, databaseName, ErrorResponses.describe(error));
        }
        // The caller is answered before the database is flagged. Whatever done does therefore runs
        // before handleWriteError.
        done.onFailure(error);
        // mark the database as erroneous
        entry.handleWriteError(true, error);
    }
}
