/*
 * Replays a database's transaction log from disk, starting after the last applied LSN. Each entry
 * is applied to the database, and progress, errors and corruption are recorded in the given
 * LogReplayState rather than thrown. Each entry must directly follow the last applied LSN, and the
 * last source LSN when it carries one; otherwise replay stops with an error naming the file and
 * the last good offset. After each applied entry, the state's LSN, source LSN, file and offset
 * advance, and checkpoint entries are queued with the Checkpointer.
 */
package com.peldavik.replication.log;

import com.peldavik.b.f.log.InvalidEntryException;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.b.f.replica.LogIterator;
import com.peldavik.b.f.replica.TransactionLogManager;
import com.peldavik.checkpoint.Checkpointer;
import com.peldavik.database2.Database;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

public class LogReplayer {
    /**
     * Used only as the "(d:%s)" prefix of log messages.
     */
    private final String ownerId;
    /**
     * Receives a checkpoint request for each checkpoint entry replayed.
     */
    private final Checkpointer replicaHandler;

    public LogReplayer(String ownerId, Checkpointer replicaHandler) {
        this.ownerId = ownerId;
        this.replicaHandler = replicaHandler;
    }

    /**
     * fetchState must already hold a last LSN, since reading starts at its next(). Callers learn
     * the outcome from the state's error and corruption fields.
     */
    public void replay(TransactionLogManager logManager, Database database, LogReplayState fetchState) {
        long startTime = System.currentTimeMillis();
        LogIterator iterator = null;
        try {
            // A null or ZERO source LSN means none has been seen yet, so the message leaves it
            // out.
            if (fetchState.getSourceLsn() != null && !fetchState.getSourceLsn().equals(LogSequenceNumber.ZERO)) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Starting log replay for database %s (replica set %s) after LSN %s  and source LSN %s", ownerId, database.getName(), fetchState.getReplicaSet(), fetchState.getLastLsn(), fetchState.getSourceLsn());
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Starting log replay for database %s (replica set %s) after LSN %s", ownerId, database.getName(), fetchState.getReplicaSet(), fetchState.getLastLsn());
            }

            // Replay entries
            try (LogIterator segmentIterator = logManager.createLogSegmentIterator(database.getName(), fetchState.getLastLsn().next())) {
                // Kept outside the try-with-resources so the catch below can still read its
                // position, although the iterator has been closed by then.
                iterator = segmentIterator;
                // Records the starting position before any entry is read, so a failure on the
                // first entry names the place where reading began.
                fetchState.setLogFileName(segmentIterator.getCurrentPath());
                fetchState.setLogOffset(segmentIterator.getCurrentOffset());
                for (LogEntry logEntry : segmentIterator) {
                    try {
                        if (Logging.isDebug()) {
                            Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) reading log entry %s", ownerId, logEntry);
                        }
                        // For example, with last LSN 3:10 an entry 3:12 is rejected and the
                        // message names 3:11 as expected. The state keeps 3:10 and the offset
                        // after the last applied entry, which is the point to truncate at.
                        if (!logEntry.isUpToLsn(fetchState.getLastLsn())) {
                            // Entries must directly follow the last applied LSN
                            fetchState.setError(new ErrorResponseException(RPC.ErrorType.IO_ERROR, "Failed to process log record from %s at offset %d because of an unexpected LSN (expected LSN = %s, actual LSN = %s). Truncate transaction log file at offset.", fetchState.getLogFile(), fetchState.getLastGoodOffset(), fetchState.getLastLsn().next(), logEntry.getLsn()));
                            return;
                        }
                        // Entries without a source LSN skip this check entirely.
                        if (logEntry.isSourceLsnAssigned() && !logEntry.isUpToSourceLsn(fetchState.getSourceLsn())) {
                            // Check consistency of source LSNs if set
                            fetchState.setError(new ErrorResponseException(RPC.ErrorType.IO_ERROR, "Failed to process log record from %s at offset %d because of an unexpected source LSN (expected source LSN = %s, actual source LSN = %s). Truncate transaction log file at offset.", fetchState.getLogFile(), fetchState.getLastGoodOffset(), fetchState.getSourceLsn().next(), logEntry.getSourceLsn()));
                            return;
                        }
                        // Applied before the state advances, so if this throws, the LSN and offset
                        // still describe the previous entry.
                        database.applyLogEntry(logEntry, fetchState);
                        // Move state to last applied offset
                        fetchState.setLastLsn(logEntry.getLsn());
                        // The offset after this entry becomes the new last good offset.
                        fetchState.setLogFileName(segmentIterator.getCurrentPath());
                        fetchState.setLogOffset(segmentIterator.getCurrentOffset());
                        if (logEntry.getSourceLsn() != null) {
                            assert !logEntry.getSourceLsn().equals(LogSequenceNumber.ZERO) : "unexpected source LSN for log record: " + logEntry.describe();
                            fetchState.setSourceLsn(logEntry.getSourceLsn());
                        }
                        // Queued with the replica set and source LSN as they stand after this
                        // entry was applied.
                        if (logEntry instanceof UpdateLogEntry && ((UpdateLogEntry) logEntry).isCheckpoint()) {
                            replicaHandler.enqueueCheckpoint(database, logEntry.getLsn(), fetchState.getReplicaSet(), fetchState.getSourceLsn());
                        }
                    } finally {
                        // Runs for applied entries, for rejected entries before the returns above,
                        // and for entries that throw.
                        if (logEntry != null) logEntry.free();
                    }
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions are sorted by cause. An ErrorResponseException becomes the error,
            // an InvalidEntryException becomes corruption, and anything else is logged and stored
            // as an internal server error.
            if (e.getCause() instanceof ErrorResponseException) {
                fetchState.setError((ErrorResponseException) e.getCause());
            } else if (e.getCause() instanceof InvalidEntryException) {
                fetchState.setCorruption((InvalidEntryException) e.getCause());
            } else {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
                fetchState.setError(new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e));
            }
            // The iterator is set inside the try, so it is still null if an exception is thrown
            // before it is assigned.
            if (iterator != null) {
                // Replaces the last good position with the one the iterator held when the
                // exception arose.
                fetchState.setLogFileName(iterator.getCurrentPath());
                fetchState.setLogOffset(iterator.getCurrentOffset());
            }
        } catch (ErrorResponseException e) {
            // Checked errors thrown inside the try already carry a response and are stored as they
            // are.
            fetchState.setError(e);
        }
        // Reached once the iterator is exhausted or an exception was caught; the two mismatch
        // returns above leave the method before this point.
        fetchState.getStatistics().durationMs = System.currentTimeMillis() - startTime;
        // The source LSN is left out of the message under the same rule as at the start.
        if (fetchState.getSourceLsn() != null && !fetchState.getSourceLsn().equals(LogSequenceNumber.ZERO)) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Finished log replay for database %s at LSN %s and source LSN %s. %s. Final state: %s. Replica set changed to %s.%s", ownerId, database.getName(), fetchState.getLastLsn(), fetchState.getSourceLsn(), fetchState.getStatistics(), fetchState.getState(), fetchState.getReplicaSet(), fetchState.getError() == null ? "" : " Error: " + fetchState.getError());
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Finished log replay for database %s at LSN %s. %s. Final state: %s. Replica set changed to %s.%s", ownerId, database.getName(), fetchState.getLastLsn(), fetchState.getStatistics(), fetchState.getState(), fetchState.getReplicaSet(), fetchState.getError() == null ? "" : " Error: " + fetchState.getError());
        }
    }
}
