package com.peldavik.b.f.replica;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.db.checkpoint.SegmentLayout;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.BatchContext;
import com.peldavik.foundation.concurrent.ShardedRunnable;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.concurrent.TimeUnit;

/**
 * Manages the current log batch.
 */
public class LogBatchManager implements BatchContext {
  /**
   * Bucket bounds count records per flushed batch, not bytes.
   */
  private static final Histogram BATCH_SIZE_HISTOGRAM =
      new Histogram("/db/batch/size",
          "Number of log records per batch written",
          new long[] { 0, 1, 2, 5, 10, 50, 100, 500, 1000, 5000 },
          Metrics.MetricDescription.Unit.NO_UNIT);
  private static final Histogram BATCH_AGE_HISTOGRAM =
      new Histogram("/db/batch/age_at_flush",
          "Age of batch when it was flushed to the transaction log writer",
          LatencyHistogramMetric.COMPACT_BOUNDS_MICROS,
          Metrics.MetricDescription.Unit.MICROSECONDS);
  /**
   * Complete the batch once it is older than this duration.
   */
  private static final TimeConstant BATCH_TIME_LIMIT =
      new TimeConstant("db.log.batchTimeLimit", 3, TimeUnit.MILLISECONDS);
  /**
   * Complete the batch once it is at least this size.
   */
  private static final LongConstant BATCH_SIZE_LIMIT =
      new LongConstant("db.log.batchSizeLimitBytes", 8323072L);

  private final ReplicaLogState storage;
  private final TransactionLogManager logWriter;
  private final LogStageApi completionHandler;
  private final BatchFlusher flusher;

  private final long batchSizeLimit;
  /**
   * The age after which a batch gets completed and new entries
   * are added to a new batch.
   */
  private final long batchTimeLimitMicros;

  /**
   * Current batch of log records
   */
  private LogBatch currentBatch;

  public LogBatchManager(ReplicaLogState storage,
      TransactionLogManager logWriter,
      LogStageApi completionHandler,
      BatchFlusher flusher) {
    assert storage != null;

    this.storage = storage;
    this.logWriter = logWriter;
    this.completionHandler = completionHandler;
    this.flusher = flusher;
    this.batchSizeLimit = BATCH_SIZE_LIMIT.get();
    // The limit is read in milliseconds and converted to microseconds so it can be compared with
    // getAgeMicros; the default of 3 ms gives 3000.
    this.batchTimeLimitMicros = BATCH_TIME_LIMIT.getInMs() * 1000;
  }

  /**
   * Appends a log entry to the current batch of log records.
   *
   * @param entry            the entry to add, must not be null
   * @param checkpointSource optional checkpoint source
   * @param replicateTo      optional replication destination when batch is
   *                         created for this log entry
   * @param drainCallback    callback notified of the result
   */
  public void append(LogEntry entry,
      SegmentLayout checkpointSource,
      ReplicaSet replicateTo,
      Callback drainCallback) {

    // Batch state is not synchronized, so every mutating call must run in the bound batch context.
    ShardedRunnable.assertBatchBound(this);

    // An entry that is not incomplete counts as a checkpoint here; it is always placed in a fresh
    // batch and sealed right after it is added.
    boolean isCheckpoint = !entry.isIncomplete();
    boolean addCheckpointEntry = checkpointSource != null;

    // A checkpoint entry goes into a batch of its own.
    if (isCheckpoint) {
      complete();
    }

    if (currentBatch != null && !currentBatch.canAppend(entry, replicateTo)) {
      // complete this now and add the new entry as new batch as needed.
      complete();
    }

    if (currentBatch == null) {
      try {
        startNewBatch();
      } catch (ErrorResponseException e) {
        entry.free();
        drainCallback.onFailure(e.getErrorResponse());
        return;
      }
    }

    currentBatch.addRecord(entry, addCheckpointEntry,
        replicateTo, drainCallback);

    // Record the checkpoint source and the next LSN
    if (addCheckpointEntry) {
      assert isCheckpoint : entry;
      currentBatch.setCheckpointSource(checkpointSource);
      try {
        LogSequenceNumber nextLsn = entry.getLsn().next();
        recordLsn(nextLsn);
      } catch (ErrorResponseException e) {
        // A failure to create the log file fails both the storage and the current batch, which
        // then holds the checkpoint entry. The batch is never flushed.
        storage.fail(e.getErrorResponse());
        this.fail(e.getErrorResponse());
        return;
      }
    }

    // The age is checked only when an entry is appended, so an idle batch past its time limit
    // waits until the next append or an explicit complete().
    if (isCheckpoint ||
        (currentBatch.getAgeMicros(System.nanoTime()) > batchTimeLimitMicros) ||
        (currentBatch.getSizeInBytes() >= batchSizeLimit)) {
      complete();
    }
  }

  private void recordLsn(LogSequenceNumber lsn)
      throws ErrorResponseException {
    storage.setTransactionLog(logWriter.createLogFile(getDbName(), lsn));
  }

  /**
   * Appends a buffer of serialized log entries as a batch of its own.
   */
  public void appendBuffer(ReusableBuffer buffer,
      LogSequenceNumber firstLsn,
      LogSequenceNumber lastLsn,
      LogSequenceNumber firstSourceLsn,
      LogSequenceNumber lastSourceLsn,
      Callback callback) {

    ShardedRunnable.assertBatchBound(this);

    // finish batch s.t. new buffer is in it's own batch
    complete();

    // start new batch
    try {
      startNewBatch();
    } catch (ErrorResponseException e) {
      callback.onFailure(e.getErrorResponse());
      return;
    }

    // add buffer
    currentBatch.setBuffer(buffer,
        firstLsn, lastLsn, firstSourceLsn, lastSourceLsn, callback);

    // finish batch s.t. new buffer will be in it's own batch
    complete();
  }

  private void startNewBatch() throws ErrorResponseException {
    assert currentBatch == null;
    currentBatch =
        new LogBatch(storage.getDatabaseName(), storage.getCurrentFile(),
            storage, storage.getActiveLog(), completionHandler);
  }

  @Override
  public void complete() {
    // A missing or zero-byte batch is dropped without sealing or flushing. Its callbacks must not
    // be notified, because there are none to notify.
    if (currentBatch == null || currentBatch.getSizeInBytes() == 0) {
      // finish current batch, but last request was an empty one
      // MUST not notify anyone
      assert currentBatch == null || currentBatch.isEmpty();
      this.currentBatch = null;
      return;
    }

    // The batch must be sealed before flush, since sealing increments the pending gauges that the
    // write and replication completions later decrement.
    currentBatch.seal();
    BATCH_SIZE_HISTOGRAM.record(currentBatch.getRecordCount());
    BATCH_AGE_HISTOGRAM.record(currentBatch.getAgeMicros(System.nanoTime()));
    flusher.flush(currentBatch);
    currentBatch = null;
  }

  private String getDbName() {
    return storage.getDatabaseName();
  }

  /**
   * Fails the current log batch, if any, and notifies the completion handler
   * of the write failure.
   *
   * @param errorResponse the error to complete the batch with.
   */
  @Override
  public void fail(RPC.RPCHeader.ErrorResponse errorResponse) {
    ShardedRunnable.assertBatchBound(this);

    // Nothing to fail. Batches already flushed are no longer owned here and finish through their
    // own write and replication callbacks.
    if (currentBatch == null) {
      return;
    }

    /*
     * Notify write completion with errors
     */
    completionHandler.onBatchComplete(
        currentBatch,
        true, // notify write failure
        errorResponse,
        null); // no replication request set

    currentBatch = null;
  }

  public ReplicaLogState getStorage() {
    return storage;
  }

  @Override
  public boolean isDone() {
    return currentBatch == null;
  }

  @Override
  public String toString() {
    return currentBatch == null ?
        "CurrentLogBatch flushed" :
        "CurrentLogBatch " + currentBatch;
  }
}
