/*
 * Per-database, per-replica state of a replica's transaction log: the ActiveLog that sequences and
 * tracks persisted LSNs, the open LogFile, the current master epoch and primary device, metrics
 * and registered listeners. Work goes to three ShardExecutors: sequencer for ReplicaTask and
 * queued runnables, log for append tasks, and callbacks. reset(startLsn, lsnAtStartup) must run on
 * a closed state and creates the ActiveLog, and setTransactionLog supplies the file. close and
 * fail drop both, while reopenLog and setLsn replace the ActiveLog only once it has persisted
 * everything. applyEpochChange advances the epoch one step at a time, and validateEpoch rejects
 * entries from another epoch or device.
 */
package com.peldavik.b.f.replica;

import com.peldavik.constants.TimeConstant;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.database.NamedTask;
import com.peldavik.database.RetentionManager;
import com.peldavik.database.transaction.LogRecordFilter;
import com.peldavik.db.log.exec.ExecutionQueue;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.EpochChangeEntry;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ErrorAwareRunnable;
import com.peldavik.foundation.concurrent.ShardExecutor;
import com.peldavik.foundation.concurrent.ShardedRunnable;
import com.peldavik.metrics.BusyTimeTracker;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.TextMetric;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.rpc.ErrorResponses;
import lombok.SneakyThrows;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.proto.RPC.ErrorType.CANCELLED;
import static com.peldavik.proto.RPC.ErrorType.EPOCH_CHANGE_FAILED;
import static com.peldavik.proto.RPC.ErrorType.IO_ERROR;
import static com.peldavik.proto.RPC.ErrorType.RETRY;
import static com.peldavik.proto.RPC.ErrorType.TIMEOUT;
import static java.lang.Thread.currentThread;

/**
 * Transient state of a replica's transaction log for one database.
 */
public class ReplicaLogState implements ExecutionQueue {
  /**
   * Not final; waitUntilIdle reads it on every poll, with a default of 30 seconds.
   */
  private static TimeConstant waitIdleTimeout = new TimeConstant(
    "database.waitForIdleTimeout", 30, TimeUnit.SECONDS);

  /**
   * Marks that no epoch change has been applied since construction or reset; checkCanIssueLsn and
   * validateEpoch depend on it.
   */
  private static final int NOT_SET = -1;

  private final String databaseName;
  private final String replicaName;
  private final ShardExecutor sequencer;
  private final ShardExecutor log;
  private final ShardExecutor callbacks;
  private final LogBatchManager currentBatch;
  private final RetentionManager configuration;

  /**
   * Registered listeners by identifier.
   */
  private final Map registeredObjects;

  /**
   * Metric labels and the metric key are both derived from the database and replica names.
   */
  private final String[] pathParts;

  private final String logKey;
  private final Counter sequenceCache;

  /**
   * Holds the current LSN as text.
   */
  private final TextMetric metadata;
  final BusyTimeTracker counters;

  /**
   * Volatile because waitUntilIdle and requireActiveLog read it without holding the lock that
   * reset, reopenLog, setLsn and close take.
   */
  private volatile ActiveLog activeLog;

  /**
   * Kept apart from the active log; close sets it to null and setCurrentLsn also publishes it as
   * text.
   */
  private LogSequenceNumber currentLsn;

  private LogRecordFilter storage;

  // Open log state
  private LogFile transactionLog;
  private RPCHeader.ErrorResponse lastError;
  private int masterEpoch;
  private long primaryDeviceId;

  private boolean acceptingWrites;

  public ReplicaLogState(String databaseName, String replicaName, ShardExecutor sequencer, ShardExecutor log,
                         ShardExecutor callbacks, LogStage logStage, RetentionManager configuration) {
    this.databaseName = databaseName;
    this.replicaName = replicaName;
    this.sequencer = sequencer;
    this.log = log;
    this.callbacks = callbacks;
    this.configuration = configuration;
    this.pathParts = DatabaseLogKeys.metricLabels(databaseName, replicaName);
    this.logKey = DatabaseLogKeys.logKey(databaseName, replicaName);
    this.sequenceCache = LogStage.REserialization_METRIC.counter(logKey);
    this.metadata = LogStage.SOURCE_LSN_METRIC.text(logKey);
    this.counters = LogStage.SEQUENCER_BUSY_TIME_METRIC.getOrCreate(logKey);
    this.masterEpoch = NOT_SET;
    this.primaryDeviceId = -1L;
    // The batch manager receives this state, and every ReplicaTask later binds it.
    this.currentBatch = new LogBatchManager(this, logStage.getDbManager(), logStage, logStage.getSequencerGuard());
    this.registeredObjects = new HashMap();
  }

  public synchronized void reset(LogSequenceNumber startLsn, LogSequenceNumber lsnAtStartup) {
    // reset needs a fully closed state: no active log, a finished batch and no log file.
    assert isClosed() : "Already open: " + this;
    assert currentBatch.isDone() : this;
    assert transactionLog == null : this;

    this.lastError = null;

    // Reset master epoch and issuing primary device.
    this.masterEpoch = NOT_SET;
    this.primaryDeviceId = -1L;

    assert lsnAtStartup != null;
    this.currentLsn = lsnAtStartup;

    assert startLsn != null;
    assert activeLog == null : this;
    this.activeLog = new ActiveLog(databaseName, logKey, startLsn);
  }

  public synchronized void reopenLog() {
    if (activeLog == null) {
      return;
    }

    // The new log starts at the old log's current LSN, which is valid only because everything
    // before it was persisted.
    assert activeLog.isPersisted() : this;
    activeLog.close();
    activeLog = new ActiveLog(databaseName, logKey, activeLog.getCurrentLsn());
  }

  public synchronized void close() {
    if (activeLog != null) {
      activeLog.close();
      activeLog = null;
    }
    currentLsn = null;
    // lastError is left in place, so after fail getCurrentFile keeps reporting the recorded error.
    if (transactionLog != null) {
      transactionLog.close();
      transactionLog = null;
    }
  }

  public LogBatchManager getBatch() {
    return currentBatch;
  }

  public void setTransactionLog(LogFile transactionLog) {
    this.transactionLog = transactionLog;
  }

  public LogFile getCurrentFile() throws ErrorResponseException {
    // A recorded error takes precedence: after fail, callers get IO_ERROR, not RETRY, even
    // though the log field was cleared.
    if (lastError != null) {
      throw new ErrorResponseException(IO_ERROR,
        "Transaction log of %s has already been closed due to an error: %s", databaseName, lastError);
    }
    // With no recorded error and no file yet, callers get a retryable error.
    if (transactionLog == null) {
      throw new ErrorResponseException(RETRY, "Transaction log of %s is being opened", databaseName);
    }
    return transactionLog;
  }

  public boolean isOpen() {
    return transactionLog != null;
  }

  public void fail(RPCHeader.ErrorResponse error) {
    // The error is recorded before close so that toString and getCurrentFile report it.
    lastError = error;
    close();
  }

  public void execute(ReplicaTask task) {
    sequencer.enqueueBlocking(task);
  }

  /**
   * The database's replication queue: the task runs on the sequencer queue, after the tasks queued
   * before it, with the database's log batch bound.
   */
  @Override
  public void execute(Runnable task) {
    // Wraps the runnable so it runs as a ReplicaTask, sharded by database name and with the batch
    // bound.
    execute(new QueuedRunnableTask(this, task));
  }

  public Callback newCallback(ErrorAwareRunnable callback) {
    return new CallbackAdapter(this, callback);
  }

  /**
   * Adds a non-read-only task to the log executor.
   */
  public void appendEntry(NamedTask task) {
    // The two append methods share one executor and differ only in the read-only assertion.
    assert !task.isReadOnly();
    log.enqueueBlocking(task);
  }

  /**
   * Adds a read-only task to the log executor.
   */
  public void appendTask(ShardedRunnable task) {
    assert task.isReadOnly();
    log.enqueueBlocking(task);
  }

  public void addCallback(NamedTask callback) {
    callbacks.enqueueBlocking(callback);
  }

  public LogSequenceNumber getLsn() {
    return requireActiveLog().getCurrentLsn();
  }

  /**
   * Seals the active log once every entry sequenced in it has been written: the callback gets its
   * last LSN, which a checkpoint taken now covers, or the error if the log is closed or the writes
   * do not finish within the idle timeout. Entries sequenced later belong to the next log
   * (see {@link #reopenLog}).
   */
  public void seal(CheckpointCallback callback) {
    try {
      // Not cancellable; a closed log makes getLsn throw through requireActiveLog, and that throw
      // is caught below as a failure.
      waitUntilIdle(null);
      callback.onSuccess(getLsn());
    } catch (ErrorResponseException e) {
      callback.onFailure(e.getErrorResponse());
    }
  }

  /**
   * Moves the log to lsn, sequenced and written: the database holds everything up to it (e.g. a
   * checkpoint it has just taken over). The log must have persisted all its entries.
   */
  public synchronized void setLsn(LogSequenceNumber lsn) {
    ActiveLog active = requireActiveLog();
    // An equal LSN is a no-op, so the persisted assertion is skipped in that case.
    if (active.getCurrentLsn().equals(lsn)) {
      return;
    }
    assert active.isPersisted() : this;
    active.close();
    activeLog = new ActiveLog(databaseName, logKey, lsn);
  }

  public LogSequenceNumber getEndLsn() {
    return requireActiveLog().getEndLsn();
  }

  public ActiveLog getActiveLog() {
    return requireActiveLog();
  }

  public void checkCanIssueLsn() throws ErrorResponseException {
    // Only a replica that has applied an epoch change may issue LSNs.
    if (masterEpoch == NOT_SET) {
      throw new ErrorResponseException(IO_ERROR,
        "Not issuing LSN, this replica %s is not primary anymore", replicaName);
    }
  }

  /**
   * Waits until the active log has persisted all entries.
   * @param task checked for cancellation (null: not cancellable)
   * @throws ErrorResponseException on interrupt, cancellation or timeout
   */
  public void waitUntilIdle(CancellableTask task) throws ErrorResponseException {
    // Snapshot of the volatile field; a closed log returns at once.
    ActiveLog active = activeLog;
    if (active != null && !active.isPersisted()) {
      logMessage(LEVEL_INFO, this, "(d:%s) Waiting until %s persisted %s (current " +
          "acknowledged: %s). Sequencer: %s, Log: %s. Batch %s.",
        replicaName, databaseName, active.getCurrentLsn(), active.getEndLsn(), sequencer, log, currentBatch);
    }

    long startTimestamp = System.currentTimeMillis();
    // Polls every 100 ms and re-reads activeLog, so a replacement log is checked next and a close
    // (null) ends the wait without error; with the 30 s default this is about 300 polls before the
    // timeout.
    while (active != null && !active.isPersisted()) {
      try {
        Thread.sleep(100);
        active = activeLog;

        // Cancellation is checked before the timeout, so a cancelled task reports CANCELLED even
        // when the timeout has also passed.
        if (task != null && task.isCancelRequested()) {
          throw new ErrorResponseException(CANCELLED, task.getCancelReason());
        }

        if (System.currentTimeMillis() - startTimestamp > waitIdleTimeout.getInMs()) {
          String message = "Failing waitUntilIdle for %s after %d seconds. Database might need " +
            "restart.";
          logMessage(LEVEL_WARN, this, "(d:%s) " + message, replicaName, databaseName,
            waitIdleTimeout.getInS());
          throw new ErrorResponseException(TIMEOUT, "waitUntiIdle timed out after %d s",
            waitIdleTimeout.getInS());
        }

      } catch (InterruptedException e) {
        // Restores the interrupt flag before converting the interruption into an IO_ERROR.
        currentThread().interrupt();
        throw new ErrorResponseException(IO_ERROR, e);
      }
    }
  }

  /**
   * SneakyThrows lets this throw the checked ErrorResponseException without declaring it, so
   * callers such as getLsn declare nothing.
   */
  @SneakyThrows
  private ActiveLog requireActiveLog() {
    ActiveLog log = this.activeLog;
    if (log == null) {
      throw new ErrorResponseException(IO_ERROR, "Database %s is currently closed", databaseName);
    }
    return log;
  }

  public void setStorage(LogRecordFilter storage) {
    this.storage = storage;
  }

  public LogRecordFilter getStorage() {
    return storage;
  }

  public String[] getPathParts() {
    return pathParts;
  }

  /**
   * Returns the current LSN. Fails if the log is closed.
   */
  public LogSequenceNumber getCurrentLsn() throws ErrorResponseException {
    checkOpen();
    return currentLsn;
  }


  public void setCurrentLsn(LogSequenceNumber lsn) {
    // lsn must be non-null, because toString is called on it before the field is set.
    metadata.setValue(lsn.toString());
    currentLsn = lsn;
  }

  public void flushSequenceCache() {
    sequenceCache.increment();
  }

  public boolean isClosed() {
    return activeLog == null;
  }

  @SneakyThrows
  private void checkOpen() {
    if (isClosed()) {
      throw new ErrorResponseException(IO_ERROR, "(d:" + replicaName + ") Log of database is closed " + this);
    }
  }

  public void applyEpochChange(EpochChangeEntry entry) throws ErrorResponseException {
    int logEpochNumber = entry.getLsn().getEpochNo();
    // E.g. in epoch 4 an entry of epoch 5 is accepted and one of epoch 6 fails; right after reset
    // any epoch is accepted.
    if (masterEpoch != NOT_SET && masterEpoch + 1 != logEpochNumber) {
      throw new ErrorResponseException(EPOCH_CHANGE_FAILED,
        "EPOCH_CHANGE to %d (%s), but currently in epoch %d from %d",
        entry.getPrimaryDeviceId(), entry.describe(), masterEpoch, primaryDeviceId);
    }
    masterEpoch = logEpochNumber;
    // An entry without a primary device id resets it to -1.
    primaryDeviceId = entry.hasPrimaryDeviceId() ? entry.getPrimaryDeviceId() : -1L;
  }

  public void validateEpoch(LogEntry entry) throws ErrorResponseException {
    // Before the first epoch change, no entry is checked.
    if (masterEpoch != NOT_SET) {
      if (this.masterEpoch != entry.getLsn().getEpochNo()) {
        throw new ErrorResponseException(IO_ERROR,
          "Unexpected master epoch %d in %s, current epoch is %d from %d",
          entry.getLsn().getEpochNo(), entry.describe(), masterEpoch, primaryDeviceId);
      }
      // The device is compared only when the entry carries one.
      if (entry.hasPrimaryDeviceId() && primaryDeviceId != entry.getPrimaryDeviceId()) {
        throw new ErrorResponseException(IO_ERROR,
          "Unexpected issuing primary device %d in %s, current epoch is %d from %d",
          entry.getPrimaryDeviceId(), entry.describe(), masterEpoch, primaryDeviceId);
      }
    }
  }

  public long getPrimaryDeviceId() {
    return primaryDeviceId;
  }

  /**
   * Unlike reset(startLsn, lsnAtStartup), this only clears and unregisters the metrics and the
   * filter size gauge of this log.
   */
  public void reset() {
    sequenceCache.clear();
    metadata.clear();
    counters.clear();

    LogStage.REserialization_METRIC.remove(logKey);
    LogStage.SOURCE_LSN_METRIC.remove(logKey);
    LogStage.SEQUENCER_BUSY_TIME_METRIC.remove(logKey);

    LogRecordFilter.removeFilterSizeGauge(databaseName);
  }

  public boolean isAcceptingWrites() {
    return acceptingWrites;
  }

  public void setAcceptingWrites(boolean acceptingWrites) {
    this.acceptingWrites = acceptingWrites;
  }

  /**
   * Stops accepting writes (and publishing them to subscribers), before the log is closed for good.
   */
  public void stop() {
    this.acceptingWrites = false;
  }

  public void register(LogEntryListener object) {
    // A listener with an identifier already in use replaces the earlier one.
    registeredObjects.put(object.getIdentifier(), object);
  }

  public void unregister(LogEntryListener object) throws ErrorResponseException {
    registeredObjects.remove(object.getIdentifier());
  }

  public Collection getRegisteredObjects() {
    return registeredObjects.values();
  }

  public RetentionManager getConfiguration() {
    return configuration;
  }

  public String toString() {
    // Shows the active log when open, and otherwise "closed" or the recorded error.
    return databaseName + " (" + (isClosed() ? (lastError == null ? "closed" : ("closed with error " +
      ErrorResponses.describe(lastError))) : activeLog) + "), master epoch " + masterEpoch + " from " +
      primaryDeviceId + ", log: " + (transactionLog != null ? transactionLog.getFile().getName() : "none");
  }

  public String describeSequencer() {
    return "Lsn " + this.activeLog + ", current batch " + currentBatch +
           ", sequencer " + sequencer + ", log " + log + ", callback " + callbacks;
  }

  public String getDatabaseName() {
    return databaseName;
  }
}
