/*
 * Gathers consecutive LogBatch objects of one database and writes their buffers to one shared
 * LogFile in a single write call. canAppend asks the last batch whether the next one can merge
 * with it, and addEntry appends it and tracks the LSN range shown by toString. complete checks the
 * expected log position, writes everything, then signals success to each batch, records metrics on
 * the TransactionLogManager and closes the log if a checkpoint was requested. fail reports the
 * error to every batch. complete and fail both clear the list, so a later call on the same object
 * does nothing.
 */
package com.peldavik.b.f.replica;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.BatchContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends multiple log batches in one write. Must only contain entries
 * for a single database.
 */
final class AppendBatch implements BatchContext {
  private final List entries;
  private final String databaseName;
  private LogSequenceNumber firstOffset;
  private LogSequenceNumber lastOffset;
  /**
   * Provides the device id, the write-error set and every metric this class updates.
   */
  final TransactionLogManager store;

  public AppendBatch(TransactionLogManager store, String databaseName, LogBatch entry) {
    this.store = store;
    this.databaseName = databaseName;
    entries = new ArrayList();
    entries.add(entry);
  }

  boolean canAppend(LogBatch next) {
    // Once complete or fail has cleared the list, any batch is accepted.
    if (entries.isEmpty()) {
      return true;
    }
    final LogBatch prev = (LogBatch) entries.get(entries.size() - 1);
    return prev.canMergeWith(next);
  }

  void addEntry(LogBatch next) {
    assert next.getDbName().equals(databaseName);
    if (entries.isEmpty()) {
      firstOffset = next.getFirstLsn();
    }
    lastOffset = next.getLastLsn();
    entries.add(next);
  }

  public String toString() {
    return databaseName + "[" + firstOffset + "," + lastOffset + "]";
  }

  @Override
  public void complete() {
    if (entries.isEmpty()) {
      return;
    }

    long numBytes = 0;
    boolean checkpoint = false;

    final ArrayList payloadBuffers = new ArrayList(100);

    // Ensure that single log file is used.
    final LogFile log = ((LogBatch) entries.get(0)).getSequencer();
    final long now = System.nanoTime();
    for (Object o : entries) {
      LogBatch batch = (LogBatch) o;
      assert batch.getSequencer() == log;
      store.ageAtWriteMetric.record(batch.getAgeMicros(now));

      batch.addBuffersTo(payloadBuffers);
      numBytes += batch.getSizeInBytes();
      checkpoint |= batch.isCheckpointTriggered();
      batch.traceAll("DB:LogStore:prepareWrite");
    }

    long positionBeforeWrite = log.getSize();
    // The first batch's checkpoint id is the log size it expects before the write, and -1 means no
    // expectation; e.g. with size 4096 and expected 4096 the write proceeds, while with an
    // expected 4000 all batches fail with a storage error and nothing is written.
    long positionBeforeAssertion = ((LogBatch) entries.get(0)).getCheckpointId();

    if (positionBeforeAssertion != -1L && positionBeforeAssertion != positionBeforeWrite) {
      String message = String.format("EPOCH_CHANGE for %s would be appended at wrong log position. Current " +
              "log %s has size %d, expected offset %d",
        databaseName, log.getFile().getAbsolutePath(), positionBeforeWrite, positionBeforeAssertion);

      Logging.logMessage(Logging.LEVEL_ERROR, this, "(d:%s) %s. You may need to truncate the log and restart the service.",
        store.deviceId, message);
      fail(ErrorResponses.storageError(message));
      return;
    }

    // The timer is stopped in the finally block, so it is recorded on both success and failure.
    HistogramTimer fsyncTimer = store.writeLatency.start();
    long appended = 0;
    try {
      appended = log.write(payloadBuffers);
    } catch (ErrorResponseException e) {
      if (!log.isClosed()) {
        // Set.add returns true only for the first failure of a database, so the warning is logged
        // once per database until it is removed from the set.
        if (store.writeErrorDatabases.add(databaseName)) {
          Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Write error during append to " +
              "transaction log %s of database %s (EOF was at %d before write), protecting against further " +
              "appends until database reinitialization, may need manual cleanup via truncate: %s",
            store.deviceId, log, databaseName, positionBeforeWrite, e);
        }
      }

      fail(e.getErrorResponse());
      return;
    } finally {
      fsyncTimer.stop();
    }

    for (Object o : entries) {
      LogBatch batch = (LogBatch) o;
      batch.traceAll("DB:LogStore:writeDone");
      // Success is signalled only after the whole write returned, and before the metrics are
      // updated.
      batch.onWriteSuccess();
    }

    // The bytes written must equal the summed batch sizes computed in the first loop.
    assert (appended == numBytes) : "unexpected number of bytes written: " + appended + ", batch size=" + numBytes;
    store.batchesWritten.increment();
    store.bytesWritten.add(appended);
    store.writeSizesMetric.record(numBytes);
    store.batchesWrittenTogetherMetric.record(entries.size());

    // If any batch triggered a checkpoint, the log file is closed after the write.
    if (checkpoint) {
      log.close();
    }
    entries.clear();
  }

  @Override
  public void fail(RPCHeader.ErrorResponse error) {
    for (Object o : entries) {
      LogBatch batch = (LogBatch) o;
      assert batch.getDbName().equals(databaseName);
      batch.onWriteError(error);
    }
    entries.clear();
  }

  @Override
  public boolean isDone() {
    // An empty list counts as done; otherwise every batch must report its write as completed.
    for (Object o : entries) {
      LogBatch batch = (LogBatch) o;
      if (!batch.hasWriteCompleted()) {
        return false;
      }
    }
    return true;
  }
}
