/*
 * Applies log entries fetched from a remote replica to the local database, as the concrete
 * ReplicationStateTask. A parsed batch arrives in onLogBatch. If all entries are batchable, the
 * batch goes whole, with its buffer, to a BatchApplyTask on the database's replica log. Otherwise
 * each entry is applied through an EntryApplyTask whose RpcFuture is awaited before the next entry
 * starts. Responses without log data go to onEmptyLog, which uses the applier's fetch state to
 * decide whether to keep fetching or finish.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.database.MetricKeys;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.db.log.ApplyResult;
import com.peldavik.replication.log.LogApplier;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.EpochChangeEntry;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.LogEntryType;
import com.peldavik.b.f.replica.ReplicaLogState;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter2;
import com.peldavik.proto.DBREPLICATION.LogPosition;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;

/** Processes log entry batches fetched from state transfer from remote replica. */
public class StateFetchProcessor extends ReplicationStateTask {
  /**
   * Raised by entries.size() for each batch that BatchApplyCompletion finishes, and by 1 for each
   * entry applied with OK.
   */
  static final Counter2 entriesProcessedMetric =
      new Counter2("/db/replication/state_fetcher_entries_processed",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Number of log entries that state fetching processed successfully");

  final Database database;
  final LogApplier applier;

  /**
   * Creates a state fetcher for the given database.
   *
   * @param database The local database to fetch.
   * @param applier Applies the fetched operations to the database.
   */
  StateFetchProcessor(DeviceId deviceId, Database database, LogApplier applier,
      ReplicaFactory replicaFactory, CancellableTask task) {
    super(deviceId, replicaFactory, task);
    this.applier = applier;
    this.database = database;
  }

  @Override
  protected void onEmptyLog(ChunkRequest requestedChunk,
      DBREPLICATION.LogPosition nextLogPosition, Callback callback) {
    LogSequenceNumber lsnAfterFetch;
    try {
      // Used only in the log messages below; if reading it fails, the error response is returned
      // instead.
      lsnAfterFetch = database.getLsn();
    } catch (ErrorResponseException ex) {
      callback.onFailure(ex.getErrorResponse());
      return;
    }

    // Fetching continues while the fetch state's last LSN is below the requested end. For example,
    // last LSN 90 with end 100 asks for more from 90. With no end LSN, or a last LSN at or past
    // the end, the fetch finishes with OK.
    if ((requestedChunk.getEndLsn() != null) && (applier.getFetchState().getLastLsn()
        .compareWith(requestedChunk.getEndLsn()) < 0)) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "(d:%s) Received empty log for %s in response for request %s and part %s, current " +
              "LSN %s (replay: %s), " +
              "continuing to fetch up to %s",
          deviceId, database.getName(), requestedChunk, nextLogPosition,
          lsnAfterFetch, applier.getFetchState().getLastLsn(),
          requestedChunk.getEndLsn());

      callback.onSuccess(FetchResult.fetchMoreResult(applier.getFetchState().getLastLsn()));
    } else {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "(d:%s) Received empty log for %s in response for request %s and part %s, current " +
              "LSN %s (replay: %s), " +
              "finishing",
          deviceId, database.getName(), requestedChunk, nextLogPosition,
          lsnAfterFetch, applier.getFetchState().getLastLsn());

      callback.onSuccess(FetchResult.okResult(applier.getFetchState().getLastLsn()));
    }
  }

  @Override
  protected void onLogBatch(ChunkRequest requestedChunk,
      ReusableBuffer missingState,
      List<LogEntry> entries, List<Integer> entryOffsets, boolean allBatchable,
      LogSequenceNumber fetchedUpTo,
      Callback callback) throws ErrorResponseException {
    // This method owns the buffer; the finally block frees it unless it was handed to a batch
    // task, which sets missingState to null.
    try {
    // An empty list reaches here when processResponse could not read even the first entry of a
    // non-empty buffer. It is reported as CANCELLED, which FetchCallback turns into an aborted
    // result.
    if (entries.isEmpty()) {
      callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.CANCELLED,
          ("state fetching for local " + database.getLsn())
                  + " received log without valid entries (size=" + missingState.remaining() + ")"));
      return;
    }

    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "(d:%s) processing missing state, batchable=%s local %s: %s", deviceId,
          allBatchable, database.getLsn(), entries);
    }

    // allBatchable is the flag processResponse folds over all entries; a single entry without it
    // sends the whole list down the per-entry path.
    if (allBatchable) {
      // The batch is applied as a whole from the buffer, so the single entries are not needed.
      for (LogEntry e : entries)
        (e).free();
      ReusableBuffer batchBuffer = missingState;
      // Cleared so the finally block does not free a buffer the BatchApplyTask now owns.
      missingState = null;
      applyBatch(requestedChunk, batchBuffer, entries, entryOffsets,fetchedUpTo, callback);
    } else {
      applyEntries(requestedChunk, entries, fetchedUpTo, callback);
    }
    } finally {
      BufferPool.free(missingState);
    }
  }

  private void applyBatch(ChunkRequest requestedChunk,
      ReusableBuffer missingState,
      List<LogEntry> entries, List<Integer> entryOffsets, LogSequenceNumber fetchedUpTo,
      Callback callback) {
    ReplicaLogState replica = database.getLog();
    // The callback is completed later by the task or by its BatchApplyCompletion, not by this
    // method.
    replica.execute(new BatchApplyTask(this, replica, callback,entries,entryOffsets,missingState,fetchedUpTo));
  }

  private void applyEntries(ChunkRequest requestedChunk,
      List<LogEntry> entries, LogSequenceNumber fetchedUpTo,
      Callback callback) {
    // next lives outside the loop so the finally block frees the entries from the stop point
    // onward; stopping at index 3 of 10 frees entries 3 to 9.
    int next = 0;
    boolean reachedFetchedUpTo = false;
    try {
      // Entries are applied one at a time until the entry at fetchedUpTo is reached.
      for (; next < entries.size(); next++) {
        if (task.isCancelRequested()) {
          callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.CANCELLED,
              "Task was canceled because " + task.getCancelReason()));
          return;
        }
        LogEntry entry = entries.get(next);
        // The entry whose LSN equals fetchedUpTo is not applied; the loop stops before it, and
        // finally frees it with the rest.
        if (fetchedUpTo != null && entry.getLsn().equals(fetchedUpTo)) {
          reachedFetchedUpTo = true;
          break;
        }
        ReplicaLogState replica = database.getLog();
        // The LSNs and the epoch are read again for each entry, so each entry is applied against
        // the state the previous one left.
        LogSequenceNumber currentSuccessorLsn = database.getLsn();
        LogSequenceNumber lastPrimaryLsn = database.getCurrentLsn();
        long epoch = database.getLog().getPrimaryDeviceId();

        RpcFuture<ApplyResult> result = RpcFuture.create();
        replica.execute(new EntryApplyTask(this, replica, entry, currentSuccessorLsn,
            lastPrimaryLsn, epoch, result));
        // Waits for the future before moving on, so entries are applied one after another in list
        // order.
        ApplyResult applyResult = (ApplyResult) result.get();

        switch (applyResult) {
          case CONFLICTING:
            assert entry.getEntryType() == LogEntryType.EPOCH_CHANGE : entry;
            Logging.logMessage(Logging.LEVEL_WARN, this,
                "(d:%s) Could not apply received log entry range because database needs to roll " +
                    "back operations first: applying %s, but database has LSN %s.",
                deviceId, entries.get(0).describe(), database.getLsn());
            EpochChangeEntry epochEntry = (EpochChangeEntry) entry;
            // Hands control to TruncateCallback, which gets the outer callback and the current
            // entry; this method returns without completing the callback.
            applier.truncateLog(database, epochEntry.getLastLsn(), database.getLsn(),
                new TruncateCallback(this, callback, entry, currentSuccessorLsn));
            return;
          case STATE_MISSING:
            Logging.logMessage(Logging.LEVEL_WARN, this,
                "(d:%s) Could not apply next received log entry range because of missing state: " +
                    "tried to apply %s, but database has current LSN %s.",
                deviceId, entries.get(0).describe(), database.getLsn());
            // Reported as CANCELLED, so FetchCallback ends the fetch with an aborted result.
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.CANCELLED,
                ("(d:" + deviceId) + ") could not apply " + entry.describe()
                    + " because state is missing, local " + database.getLsn()));
            return;
          case OK:
            entriesProcessedMetric.add(
                MetricKeys.databaseLabels(database.getName(), deviceId.toString()), 1.0);
            break;
          case OBSOLETE:
            // An obsolete entry is freed here; an entry applied with OK is not freed by this
            // method.
            entry.free();
            break;
          default:
            break;

        }
      }

      assert next == entries.size() || reachedFetchedUpTo;
      // Reached once every entry was handled or the fetchedUpTo entry was hit, and reports the
      // database's LSN after applying.
      callback.onSuccess(database.getLsn());
    } catch (ErrorResponseException ex) {
      callback.onFailure(ex.getErrorResponse());
    } finally {
      for (int next_ = next; next_ < entries.size(); next_++)
        (entries.get(next_)).free();
    }
  }

  @SuppressWarnings("unused")
  private LogSequenceNumber currentLsnOrCancel(Database database, ReusableBuffer missingState,
      Callback listener) {
    LogSequenceNumber lsnAtPrepare = null;
    try {
      lsnAtPrepare = database.getLsn();
    } catch (ErrorResponseException ex) {
      listener.onFailure(ex.getErrorResponse());
    }
    if (lsnAtPrepare == null) {
      DatabaseState state = database.getState();
      assert state != DatabaseState.ACTIVE : "Did no expect db in state: " + state;
      BufferPool.free(missingState);
      listener.onSuccess(FetchResult.abortedResult(
          "Task was canceled because database is in state: " + state));
      return null;
    }
    return lsnAtPrepare;
  }
}
