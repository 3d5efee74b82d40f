package com.peldavik.replication.state;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.database.MetricKeys;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.replica.LogRecordIterator;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.proto.DBREPLICATION.LogPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Component performing replication state fetching from a remote replica.
 */
public abstract class ReplicationStateTask {

  /**
   * Set only when a fetch result carries an LSN, so it keeps the last LSN fetched and processed.
   */
  private static final ErrorEvent lastFetchedLsnMetric =
      new ErrorEvent("/db/replication/last_fetched_and_processed_log_lsn",
          "LSN of the last log entry that was fetched and successfully processed");

  protected final DeviceId deviceId;

  private final ReplicaFactory replicaFactory;
  protected final CancellableTask task;

  /** Drops the last-fetched-LSN metric of a database replica. */
  public static void removeMetrics(String deviceName, String databaseName) {
    lastFetchedLsnMetric.remove(MetricKeys.databaseLabels(databaseName, deviceName));
  }

  ReplicationStateTask(
      DeviceId deviceId, ReplicaFactory replicaFactory, CancellableTask task) {
    this.deviceId = deviceId;
    this.replicaFactory = replicaFactory;

    this.task = task;
  }

  /**
   * Process a next set of missing operations encoded into a log batch.
   *
   * <p>This method takes over ownership of the given buffer and must free it.
   *
   * @param lsnFetchedUpTo LSN up to which the state is fetched, if any.
   * @param callback Receives the LSN after processing. On error, passes the RPC response.
   */
  protected abstract void onLogBatch(ChunkRequest requestedChunk, ReusableBuffer missingState,
      List<LogEntry> entries, List<Integer> freeOffsets,
      boolean checksumsValid, LogSequenceNumber lsnFetchedUpTo,
      Callback callback) throws ErrorResponseException;

  /**
   * Process a response chunk that contained no log data.
   *
   * @param callback Receives the resulting {@link FetchResult}. On error, passes the RPC
   *     response.
   */
  protected abstract void onEmptyLog(ChunkRequest requestedChunk,
      DBREPLICATION.LogPosition nextLogPosition, Callback callback);

  /**
   * Takes ownership of the response buffer: it is either handed on to onLogBatch or freed in the
   * finally block, never both.
   */
  void processResponse(String dbName, ChunkRequest requestedChunk, StateResponse resp,
      final Callback callback) {
    LogSequenceNumber lsnFetchedUpTo = requestedChunk.getEndLsn();
    ReusableBuffer missingState = resp.buffer;
    DBREPLICATION.LogPosition nextLogPosition =
        resp.response.hasNextLogPosition() ? resp.response.getNextLogPosition() : null;
    try {
      // A canceled task is reported as a successful canceled result, not as a failure.
      if (task.isCancelRequested()) {
        callback.onSuccess(
            FetchResult.abortedResult("Task was canceled because " + task.getCancelReason() + "."));
        return;
      }
      // A missing or empty buffer goes to onEmptyLog, and the finally block frees it.
      if (missingState == null || !missingState.hasRemaining()) {
        onEmptyLog(requestedChunk, nextLogPosition, callback);
        return;
      }
      assert missingState != null && missingState.hasRemaining() : missingState;
      LogRecordIterator it =
          new LogRecordIterator(dbName, missingState, 0, replicaFactory);
      List<LogEntry> batchEntries = new ArrayList<>();
      List<Integer> freeOffsets = new ArrayList<>();
      boolean checksumsValid = true;
      int next = 0;
      boolean reachedTargetLsn = false;

      // Reads the entries of the buffer; the target-LSN and error paths break out early.
      while (it.hasNext()) {
        try {
          next = it.getOffset();
          LogEntry entry = it.nextEntry();
          batchEntries.add(entry);
          freeOffsets.add(next);
          checksumsValid &= entry.isIncomplete();
          // Once the entry just before the target LSN is read, the buffer is cut after that entry
          // and no next log position is returned, so fetching stops here.
          if (lsnFetchedUpTo != null && lsnFetchedUpTo.isImmediatelyAfter(entry.getLsn())) {
            reachedTargetLsn = true;
            int limit = it.getOffset();
            assert it.getOffset() != next;
            missingState.limit(limit);
            nextLogPosition = null;
            break;
          }
        } catch (RuntimeException runtimeEx) {
          // Cut off the unreadable rest of the buffer and continue with the entries read so far.
          if (!batchEntries.isEmpty()) {
            // Bytes after the last readable entry; the next log position is moved back by this
            // count so the next request starts again at the unreadable entry.
            int nRemaining = missingState.limit() - next;
            if (nextLogPosition != null) {
              nextLogPosition = nextLogPosition.toBuilder()
                  .setOffset(nextLogPosition.getOffset() - nRemaining).build();
            }
            assert (missingState.position() == 0);
            // The batch keeps only the entries decoded before the failure; if none were decoded,
            // the buffer and next position are left as they are.
            missingState.limit(next);
          }
          break;
        }
      }

      final DBREPLICATION.LogPosition finalNextLogPosition = nextLogPosition;
      final boolean finalReachedTargetLsn = reachedTargetLsn;

      ReusableBuffer batchBuffer = missingState;
      // Cleared so the finally block does not free a buffer now owned by onLogBatch.
      missingState = null;
      onLogBatch(requestedChunk, batchBuffer, batchEntries, freeOffsets, checksumsValid,
          lsnFetchedUpTo,
          new FetchCallback(this, requestedChunk, dbName, finalNextLogPosition,
              finalReachedTargetLsn, callback));
    } catch (ErrorResponseException ex) {
      callback.onFailure(ex.getErrorResponse());
    } finally {
      BufferPool.free(missingState);
    }
  }

  /**
   * Creates the fetch result for a processed log batch and records the fetched LSN in the
   * metrics.
   */
  protected FetchResult createFetchResult(ChunkRequest requestedChunk, String dbName,
      DBREPLICATION.LogPosition nextLogPosition, boolean reachedTargetLsn,
      LogSequenceNumber m, Callback callback) {
    // Precedence: reaching the target LSN wins over a next log position, and with neither the
    // result only reports the LSN fetched up to.
    assert m != null;
    FetchResult result;
    if (reachedTargetLsn) {
      result = FetchResult.okResult(m);
    } else if (nextLogPosition != null) {
      DBREPLICATION.LogPosition lastRequestedLogPosition = requestedChunk.getNextLogPosition();
      // Asking again for the same position as the last request means no progress was made; it is
      // logged and trips the assertion when assertions are enabled.
      if (lastRequestedLogPosition != null && nextLogPosition.equals(lastRequestedLogPosition)) {
        // The next log position requested is identical to one requested previously:
        Logging.logMessage(Logging.LEVEL_WARN, this,
            "(d:%s) State fetching for database %s is again requesting the same log position "
                +
                "and is likely not making progress: %s",
            deviceId, dbName, requestedChunk);
        assert false : dbName + " " + requestedChunk + " not making progress";
      }
      result = FetchResult.fetchMoreAtPath(nextLogPosition.getHandle(),
          nextLogPosition.getOffset(), m);
    } else {
      result = FetchResult.fetchMoreResult(m);
    }
    if (result.getLsn() != null) {
      lastFetchedLsnMetric.set(MetricKeys.databaseLabels(dbName, deviceId.toString()),
          result.getLsn().toString());
    }
    return result;
  }
}
