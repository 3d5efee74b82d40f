package com.peldavik.replication.log;

import com.peldavik.b.f.log.EpochChangeEntry;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.LogEntryType;
import com.peldavik.db.log.ApplyResult;
import com.peldavik.b.f.log.ReplicaRemoveLogEntry;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.b.f.replica.ReplicaLogState;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter2;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;

/**
 * Applies received log entries to a database and stores them in the transaction log. A null
 * stateFetcher means live updates; otherwise entries come from a state fetch.
 */
public class LogApplier {
    private static final Counter2 skippedDuplicatedMetric = new Counter2("/db/replication/processing_skipped_duplicated", Metrics.MetricDescription.Unit.NO_UNIT, "Number of log entries that were dropped because they have been processed before");
    private static final Counter2 rejectedConflictingMetric = new Counter2("/db/replication/processing_rejected_conflicting", Metrics.MetricDescription.Unit.NO_UNIT, "Number of log entries that rejected as they were conflicting");

    final String databaseName;
    private final LogStage logStore;
    private final LogReplayState stateFetcher;

    public LogApplier(String databaseName, LogStage logStore) {
        this.databaseName = databaseName;
        this.logStore = logStore;
        this.stateFetcher = null;
    }

    public LogApplier(String databaseName, LogStage logStore, LogReplayState stateFetcher) {
        this.databaseName = databaseName;
        this.logStore = logStore;
        this.stateFetcher = stateFetcher;
    }

    /**
     * Whether we are applying live updates.
     */
    public boolean isLive() {
        return stateFetcher == null;
    }

    public LogReplayState getFetchState() {
        return stateFetcher;
    }

    /**
     * Apply the entries of a batch from the first entry that follows {@code firstLsn} on.
     *
     * @return {@link ApplyResult#OK} if the update has been applied, otherwise the reason why it has not been applied.
     */
    public ApplyResult applyBatch(Database database, String dbName, LogSequenceNumber firstLsn, LogSequenceNumber dbLsn, List<LogEntry> entries, List<Integer> batchIndices, ReusableBuffer buffer, Callback completion) {
        assert buffer.position() == 0;
        assert entries.size() == batchIndices.size();
        for (int i = 0; i < entries.size(); i++) {
            LogEntry entry = entries.get(i);
            // Entries up to and including firstLsn were already processed; the first entry that
            // follows it starts the part that is applied.
            if (entry.isUpToLsn(firstLsn)) {
                // We are really processing this entry
                final ReusableBuffer subBuffer;
                final Callback subCompletion;
                if (i == 0) {
                    // Batch starts with correct entry: we can use the original buffer
                    subBuffer = buffer;
                    subCompletion = completion;
                } else {
                    // Batch starts with an obsolete entry: we must skip all entries before the current one
                    // We create a sub-buffer, which starts at the batch offset of the first processed entry
                    subBuffer = buffer.createViewBuffer(batchIndices.get(i), buffer.limit());
                    // The view buffer is freed once the store completes, before the caller's
                    // completion runs.
                    subCompletion = new BufferReleasingCallback(this, subBuffer, completion);

                }
                assert subBuffer.position() == 0 : subBuffer;

                // The entry objects are freed before they are applied: free releases only their
                // views of the batch buffer, which is stored whole; the records parsed into them,
                // which the following call reads, stay.
                for (LogEntry processedEntry : entries) {
                    processedEntry.free();
                }
                applyBatchEntries(database, dbName, subBuffer, entries, i, subCompletion);
                return ApplyResult.OK;
            }
        }
        // All entries were treated as obsolete and ignored
        for (LogEntry entry : entries) {
            assert entry.getEntryType() != LogEntryType.EPOCH_CHANGE : entry;
        }
        // When the database is already past firstLsn yet no entry follows it, a gap exists and
        // state must be fetched; otherwise the whole batch is a duplicate.
        if (dbLsn.compareWith(firstLsn) > 0) {
            return ApplyResult.STATE_MISSING;
        } else {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) Skipping batch with received log entry %s because it has already been processed: LSN = %s", databaseName, entries.get(0).describe(), firstLsn);
            }
            skippedDuplicatedMetric.add(DatabaseLogKeys.logKey(dbName, databaseName), 1.0);
            return ApplyResult.OBSOLETE;
        }
    }

    /**
     * Apply the entries of a batch starting at {@code firstIndex} and store the batch in the log.
     *
     * @param database which is updated.
     * @param entries of the batch.
     * @param firstIndex index of the first entry to apply.
     * @param completion routine invoked after the batch has been stored. A failure response indicates that updating the
     *                   database has failed.
     */
    private void applyBatchEntries(Database database, String dbName, ReusableBuffer buffer, List<LogEntry> entries, int firstIndex, Callback completion) {
        LogEntry firstEntry = entries.get(firstIndex);
        LogEntry lastEntry = entries.get(entries.size() - 1);
        LogSequenceNumber firstLsn = firstEntry.getLsn();
        LogSequenceNumber lastLsn = lastEntry.getLsn();

        LogSequenceNumber firstSourceLsn = null;
        LogSequenceNumber lastSourceLsn = null;
        LogSequenceNumber prevLsn = null;

        LogEntry currentEntry = null;

        // locked tells whether the catch block should fail the database or only report a lock
        // error.
        long lockVersion = 0L;
        boolean locked = false;
        try {
            lockVersion = database.acquireSharedAccess();
            if (isLive()) {
                // Only live updates prepare a write; replayed or fetched entries skip this step.
                database.checkBackupWritable();
            }
            locked = true;
            for (int i = firstIndex; i < entries.size(); i++) {
                currentEntry = entries.get(i);
                final boolean isCheckpoint = currentEntry.getEntryType() == LogEntryType.UPDATE && ((UpdateLogEntry) currentEntry).isCheckpoint();
                assert !isCheckpoint : currentEntry;
                // Each entry must directly follow its predecessor; prevLsn carries the previous
                // entry's LSN.
                assert prevLsn == null || currentEntry.isUpToLsn(prevLsn) : currentEntry.toString() + " not in sequence with successor " + prevLsn;
                prevLsn = currentEntry.getLsn();
                LogSequenceNumber sourceLsn = currentEntry.getSourceLsn();
                if (sourceLsn != null) {
                    if (firstSourceLsn == null) {
                        firstSourceLsn = sourceLsn;
                    }
                    lastSourceLsn = sourceLsn;
                }
                database.applyLogEntry(currentEntry, stateFetcher);
            }
            // The checks run after all entries were applied, so an invalid batch has already
            // changed the database and the database is then marked failed.
            if (firstLsn == null || firstLsn.equals(LogSequenceNumber.ZERO) || lastLsn == null || lastLsn.equals(LogSequenceNumber.ZERO) || firstLsn.compareWith(lastLsn) > 0) {
                database.releaseSharedAccess(lockVersion);
                failEntry(database, entries.get(firstIndex), ErrorResponses.ioError("invalid log batch for database " + dbName + ": first LSN=" + firstLsn + ", last LSN=" + lastLsn), completion);
                return;
            } else if (firstSourceLsn != null && lastSourceLsn == null) {
                database.releaseSharedAccess(lockVersion);
                failEntry(database, entries.get(firstIndex), ErrorResponses.ioError("invalid log batch for database " + dbName + ": first source LSN=" + firstSourceLsn + ", last source LSN=" + lastSourceLsn), completion);
                return;
            } else {
                // The store completes asynchronously; the lock is released once the store is
                // queued, not once it finishes.
                logStore.processBuffer(database.getLog(), buffer, dbName, firstLsn, lastLsn, firstSourceLsn, lastSourceLsn, firstEntry, completion);
            }
            database.releaseSharedAccess(lockVersion);
        } catch (ErrorResponseException e) {
            // Releases the lock even when acquireSharedAccess threw, using lockVersion 0.
            database.releaseSharedAccess(lockVersion);
            if (locked) {
                failEntry(database, currentEntry, e.getErrorResponse(), completion);
            } else {
                // Locking failed: report the error without failing the database
                completion.onFailure(e.getErrorResponse());
            }
        }
    }

    /**
     * Apply {@code logEntry} and perform any necessary maintenance operations.
     *
     * @param database which is updated
     * @param logEntry that was received
     * @param replicaLsn local LSN that the entry is checked against.
     * @param globalReplicaLsn source LSN that the source LSN of the entry is checked against (if set)
     * @param globalPrimaryId device ID of the primary, or -1 if unknown.
     * @param completion routine invoked after update has been successfully applied. A failure response indicates that updating the database
     *                   has failed.
     *
     * @return {@link ApplyResult#OK} if the update has been applied, otherwise the reason why it has not been applied.
     */
    public ApplyResult applyEntry(Database database, LogEntry logEntry, LogSequenceNumber replicaLsn, LogSequenceNumber globalReplicaLsn, long globalPrimaryId, Callback completion) {
        assert replicaLsn != null : "unexpected log entry: " + logEntry;
        // Applied only when the entry follows the local LSN and, if it has a source LSN, that
        // source LSN follows globalReplicaLsn.
        if (logEntry.isUpToLsn(replicaLsn) && (!logEntry.isSourceLsnAssigned() || logEntry.isUpToSourceLsn(globalReplicaLsn))) {
            // The entry directly follows the local state: apply it
            applyEntryAsBackup(database, logEntry, completion);
        } else {
            if (logEntry.getEntryType() == LogEntryType.EPOCH_CHANGE) {
                final EpochChangeEntry epochChangeEntry = (EpochChangeEntry) logEntry;
                // An epoch change at exactly the local LSN only conflicts with a known primary (-1
                // means unknown) that differs.
                if (epochChangeEntry.getLsn().equals(replicaLsn)) {
                    // An epoch change at the current LSN conflicts if it names another primary
                    if (globalPrimaryId != -1L && globalPrimaryId != epochChangeEntry.getPrimaryDeviceId()) {
                        return ApplyResult.CONFLICTING;
                    }
                }
                if (epochChangeEntry.precedesInEpoch(replicaLsn)) {
                    return ApplyResult.CONFLICTING;
                }
            }

            // LSN mismatch: the entry is either obsolete or local state is missing
            return classifyEntry(logEntry, replicaLsn, globalReplicaLsn);
        }
        return ApplyResult.OK;
    }

    /**
     * OBSOLETE only if the entry is at or before the local LSN and, when a source LSN is assigned,
     * also at or before the global one; anything else means state is missing.
     */
    private ApplyResult classifyEntry(LogEntry logEntry, LogSequenceNumber replicaLsn, LogSequenceNumber globalReplicaLsn) {
        final boolean entryAtOrBeforeReplicaLsn = logEntry.isAtOrBeforeLsn(replicaLsn);
        final boolean isSubsumed = logEntry.isSourceLsnAssigned() ? logEntry.isSourceAtOrBeforeLsn(globalReplicaLsn) : entryAtOrBeforeReplicaLsn;
        if (!entryAtOrBeforeReplicaLsn || !isSubsumed) {
            return ApplyResult.STATE_MISSING;
        } else {
            // We already caught up to the LSN.
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) Skipping received log entry %s because it has already been processed: local%s LSN = %s",
                        databaseName, logEntry.describe(), logEntry.getSourceLsn() != null ? " source" : "", replicaLsn);
            }
            skippedDuplicatedMetric.add(DatabaseLogKeys.logKey(logEntry.getDatabaseId(), databaseName), 1.0);
            return ApplyResult.OBSOLETE;
        }
    }

    /**
     * Applies a single entry under the database lock and stores it; the completion runs after the
     * store.
     */
    private void applyEntryAsBackup(Database database, LogEntry logEntry, Callback completion) {
        if (logEntry.getEntryType() != LogEntryType.UPDATE) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) %s applying %s as backup (state fetching: %s)", databaseName, database.getName(), logEntry.describe(), stateFetcher != null);
        }
        long lockVersion = 0L;
        boolean locked = false;
        try {
            lockVersion = database.acquireSharedAccess();
            if (isLive()) {
                database.checkBackupWritable();
            }
            locked = true;
            database.applyLogEntry(logEntry, stateFetcher);

            Callback effectiveCompletion = completion;
            if (logEntry.getEntryType() == LogEntryType.UPDATE && ((UpdateLogEntry) logEntry).isCheckpoint()) {
                UpdateLogEntry updateLogEntry = (UpdateLogEntry) logEntry;
                try {
                    // Records where the checkpoint sits in storage; a failure here frees the entry
                    // and marks the database failed.
                    updateLogEntry.setSnapshot(database.getSnapshotInternal());
                } catch (ErrorResponseException e) {
                    Logging.logError(Logging.LEVEL_ERROR, this, e);
                    database.releaseSharedAccess(lockVersion);
                    logEntry.free();
                    failEntry(database, updateLogEntry, e.getErrorResponse(), completion);
                    return;
                }
            } else if (logEntry.getEntryType() == LogEntryType.REPLICA_REMOVE && isLive()) {
                // Only the removal of this replica triggers deletion; removing other replicas only
                // changes the replica set.
                if (((ReplicaRemoveLogEntry) logEntry).getRemovedReplicaUuid().equals(databaseName)) {
                    // Remove the local replica once the entry has been stored
                    assert database.getState() == DatabaseState.NOT_EXISTING : database;
                    // The deletion runs from the store callback so the removal entry is persisted
                    // before state is dropped.
                    effectiveCompletion = createDeletionCallback(database, logEntry, DatabaseState.NOT_EXISTING, completion);
                }
            } else if (logEntry.getEntryType() == LogEntryType.DB_DELETE && isLive()) {
                assert database.getState() == DatabaseState.DELETED : database;
                effectiveCompletion = createDeletionCallback(database, logEntry, DatabaseState.DELETED, completion);
            }
            logStore.processEntry(database.getLog(), logEntry, effectiveCompletion);
            database.releaseSharedAccess(lockVersion);
        } catch (ErrorResponseException e) {
            database.releaseSharedAccess(lockVersion);
            logEntry.free();
            if (locked) {
                failEntry(database, logEntry, e.getErrorResponse(), completion);
            } else {
                // Locking failed: report the error without failing the database
                completion.onFailure(e.getErrorResponse());
            }
        } catch (Throwable t) {
            // Any other throwable is treated as fatal and the lock is not released here.
            FatalErrorHandler.handle(t);
        }
    }

    private Callback createDeletionCallback(Database database, LogEntry entry, DatabaseState newState, Callback completion) {
        return new ReplicaRemovalCallback(this, newState, database, entry, completion);
    }

    public void truncateLog(Database database, LogSequenceNumber cutoffLsn, LogSequenceNumber replicaLsn, Callback completion) {
        String logOwnerId = database.getName();
        rejectedConflictingMetric.add(DatabaseLogKeys.logKey(logOwnerId, databaseName), 1.0);
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Triggering log truncate for database %s for local state LSN=%s to LSN=%s.",
                databaseName, logOwnerId, replicaLsn, cutoffLsn);
        ReplicaLogState replicationLog = database.getLog();
        // The callback is created through the replication log, so its success runs on the log's
        // queue.
        logStore.truncateLog(logOwnerId, replicationLog, cutoffLsn, replicationLog.newCallback(new TruncateCompletion(this, database, logOwnerId, cutoffLsn, completion)));
    }

    /**
     * Reports the failure to the caller before marking the whole database failed.
     */
    private void failEntry(Database database, LogEntry logEntry, RPC.RPCHeader.ErrorResponse cause, Callback completion) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Could not process %s log entry %s: %s",
                databaseName, isLive() ? "live" : "fetched", logEntry != null ? logEntry.describe() : "null", cause.getErrorMessage());
        completion.onFailure(cause);
        database.handleWriteError(true, cause);
    }

    void failTruncate(Database database, RPC.RPCHeader.ErrorResponse cause, Callback completion) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Error when truncating database %s: %s",
                databaseName, database.getName(), cause.getErrorMessage());
        completion.onFailure(cause);
        database.handleWriteError(true, cause);
    }
}
