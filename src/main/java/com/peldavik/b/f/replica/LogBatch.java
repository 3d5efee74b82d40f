package com.peldavik.b.f.replica;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.db.checkpoint.SegmentLayout;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.Gauge2;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Representation of a batch of log records.
 * <p>
 * In particular, the set keeps track of the first and last LSN (inclusive).
 * A batch has to contain consecutive log records (without a gap).
 * <p>
 * A batch has an assigned {@link ReplicaSet} (or null if the records should not be
 * replicated). Only records that are assigned to the same replica set can be
 * merged into the same batch. This feature ensures that a batch can be
 * replicated as a whole, without the need to partition it.
 */
public class LogBatch {
  private static final Gauge2 PENDING_FLUSHED_BATCHES =
      new Gauge2("/db/storage/pending_flushed_batches",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Number of batches that got flushed and have pending log write and replication");
  private static final Gauge2 PENDING_LOG_WRITES =
      new Gauge2("/db/storage/pending_flushed_batch_log_writes",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Number of pending flushed batch log writes awaiting scheduling or completion");
  private static final Gauge2 PENDING_REPLICATIONS =
      new Gauge2("/db/storage/pending_flushed_batch_replications",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Number of pending flushed batch replications awaiting scheduling or completion");

  /**
   * Makes sure notifyBatchDone runs only once, even when the write and replication completions
   * arrive concurrently on different threads.
   */
  @SuppressWarnings("rawtypes")
  private static final AtomicIntegerFieldUpdater resultReturnedUpdater =
      AtomicIntegerFieldUpdater.newUpdater(LogBatch.class, "resultReturned");


  private final LogFile owner;
  private final ActiveLog logSequencer;
  private final ReplicaLogState storage;
  private final LogStageApi callback;

  /**
   * Ordered list of entries in this batch together with their native buffers
   * to be written to the underlying storage.
   */
  private final List entries;

  /* (non-Javadoc)
   * The name of the database that this batch is associated with.
   */
  final String dbName;

  /**
   * First write LSN in this batch
   */
  private LogSequenceNumber firstLsn;

  /**
   * Last LSN in this batch.
   */
  private LogSequenceNumber lastLsn;

  /**
   * First source LSN of buffer batch
   */
  private LogSequenceNumber firstSourceLsn;

  /**
   * Last source LSN of buffer batch
   */
  private LogSequenceNumber lastSourceLsn;

  /**
   * The total size of this batch in bytes.
   */
  private long sizeInBytes;


  /**
   * The log offset of the first entry in this batch, or -1 if it has none.
   */
  private long checkpointId;

  /**
   * Source of the checkpoint, can be null
   */
  private SegmentLayout checkpointSource;

  /**
   * Whether the logged entry triggers a checkpoint.
   */
  private boolean triggerCheckpoint;

  /**
   * Whether this batch got sealed.
   */
  private boolean sealed;

  /**
   * Set to 1 once the result of this batch got reported to the callback.
   */
  private volatile int resultReturned;

  /**
   * Set once the callbacks of the entries got notified.
   */
  private boolean failed;

  /**
   * Write to log completed w/o errors
   */
  private volatile boolean writeSuccess;

  /**
   * Replication completed successfully (even when it's not required)
   */
  private volatile boolean replSuccess;

  /**
   * The replication error, if any.
   */
  private volatile RPC.RPCHeader.ErrorResponse replError;

  /**
   * The write error, if any.
   */
  private volatile RPC.RPCHeader.ErrorResponse writeError;

  /**
   * Replica set this batch gets replicated to, or null.
   */
  private ReplicaSet replicateTo;
  private final long createdNanos;

  /**
   * Completion callback taken from a checkpoint-triggering entry.
   */
  private com.peldavik.foundation.concurrent.Callback completionCallback;

  /**
   * Constructs a new batch for the specified database and log.
   */
  LogBatch(String dbName, LogFile owner,
      ReplicaLogState storage,
      ActiveLog logSequencer,
      LogStageApi callback) {
    assert dbName != null;
    assert owner != null;

    this.dbName = dbName;
    this.owner = owner;
    this.logSequencer = logSequencer;
    this.storage = storage;
    this.callback = callback;
    this.checkpointId = -1;
    this.createdNanos = System.nanoTime();
    this.entries = new ArrayList();
  }

  /**
   * Adds a new record/entry to this batch.
   * <p>
   * The method assumes that the given record is the next immediate successor
   * to the previous last record. Unless the batch is empty, the record's lsn
   * has to match the previous last lsn if the latter increased by one.
   * <p>
   * The batch must not be sealed yet.
   */
  public void addRecord(LogEntry protoLogEntry,
      boolean triggerCheckpoint,
      ReplicaSet replicateTo,
      Callback callback) {
    // Preconditions: same database, at most one checkpoint entry, which must be the last entry,
    // identical replica set, and the batch not sealed.
    assert (dbName.equals(protoLogEntry.getDatabaseId())) :
        "Wrong batch when adding " + protoLogEntry + " to " + this;
    assert !this.triggerCheckpoint :
        "duplicate checkpoint triggering: " + protoLogEntry.describe();
    assert entries.isEmpty() ||
        sameReplicas(this.replicateTo, replicateTo) :
        "Neither or both must be replicated. Batch " + this + ", to add " +
            protoLogEntry + " " + replicateTo;
    assert !this.triggerCheckpoint :
        "Unexpected two checkpoints in same batch " + this;
    assert !sealed : this;

    this.triggerCheckpoint = triggerCheckpoint;

    if (this.triggerCheckpoint) {
      // A checkpoint-triggering entry must be a CheckpointLogEntry. Its pending callback moves
      // into the batch and is invoked only on failure in complete().
      completionCallback =
          ((UpdateLogEntry) protoLogEntry).takePendingCallback();
    }

    this.replicateTo = replicateTo;

    if (entries.isEmpty()) {
      // This is the first entry in this batch
      this.firstLsn = protoLogEntry.getLsn();
      // Only the first entry's log offset becomes the checkpoint id; otherwise it stays -1.
      if (protoLogEntry.hasLogOffset()) {
        this.checkpointId = protoLogEntry.getLogOffset();
      }
    }

    /*
    * Enforce the property that the batch is uninterrupted
    */
    assert (lastLsn == null ||
        protoLogEntry.getLsn().isImmediatelyAfter(lastLsn)) :
        lastLsn + " " + protoLogEntry;

    lastLsn = protoLogEntry.getLsn();
    // Entries without a source LSN leave the source range unchanged, so both source LSNs can stay
    // null.
    if (protoLogEntry.getSourceLsn() != null) {
      if (firstSourceLsn == null) {
        firstSourceLsn = protoLogEntry.getSourceLsn();
      }
      lastSourceLsn = protoLogEntry.getSourceLsn();
    }

    entries.add(new BatchEntry(protoLogEntry, protoLogEntry.getBufferViews(),
        com.peldavik.foundation.concurrent.ExecutionContext.current(),
        callback));
    recordCount++;
    // The size counts serialized bytes, which is what LogBatchManager compares against the byte
    // limit.
    sizeInBytes += protoLogEntry.getSerializedSize();
  }

  /**
   * Check whether the given entry can be appended to this batch, w.r.t. some
   * specified replica set.
   * It checks if the entry is for the same db instance, if replicas are the
   * same and if the batch contains a checkpoint.
   *
   * @param entry The entry that we are checking
   * @return true if the given entry can be appended to this batch.
   */
  public boolean canAppend(LogEntry entry, ReplicaSet replicateTo) {
    if (!dbName.equals(entry.getDatabaseId())) {
      return false;
    }

    if (!sameReplicas(this.replicateTo, replicateTo)) {
      return false;
    }

    // Can not add more entries after a checkpoint entry.
    if (triggerCheckpoint) {
      return false;
    }

    return true;
  }

  /**
   * Check whether the logs (and therefore entries) in the given batch can be
   * appended to this batch w.r.t. some specified replica set.
   * It checks that the replicaSets are the same, that the log files are the
   * same and that this batch does not contain a checkpoint entry
   *
   * @param other The other batch
   * @return true if the given batch can be appended to this batch.
   */
  public boolean canMergeWith(LogBatch other) {
    assert dbName.equals(other.dbName) : this + " " + other;
    if (!sameReplicas(this.replicateTo, other.replicateTo)) {
      return false;
    }
    // Batches merge only if they belong to the same log file.
    if (owner != other.getSequencer()) {
      return false;
    }
    // Can not add more entries after a checkpoint entry.
    if (triggerCheckpoint) {
      return false;
    }
    return true;
  }

  /**
   * Two replica sets match if both are null or if they are equal.
   */
  private static boolean sameReplicas(ReplicaSet lhs, ReplicaSet rhs) {
    // Null means not replicated, so a replicated batch and an unreplicated one never match.
    return (lhs == null && rhs == null) ||
        (lhs != null && rhs != null && lhs.equals(rhs));
  }

  /**
   * Adds the given serialized log entry buffer to this batch.
   */
  public void setBuffer(ReusableBuffer buffer,
      LogSequenceNumber firstLsn,
      LogSequenceNumber lastLsn,
      LogSequenceNumber firstSourceLsn,
      LogSequenceNumber lastSourceLsn,
      Callback callback) {
    // A buffer batch must be empty when set and holds exactly one entry with a null LogEntry. Its
    // record count stays 0 while its size is non-zero, so complete() still flushes it.
    assert entries.isEmpty() && sizeInBytes == 0 :
        "could not set buffer w/ firstLSN " + firstLsn + " and last LSN " +
            lastLsn + " because log batch already contains data: " + this;
    assert !sealed : this;

    // The batch stores a view, so its position and limit are independent of the caller's buffer.
    entries.add(new BatchEntry(null, Collections.singletonList(buffer.createViewBuffer()),
        com.peldavik.foundation.concurrent.ExecutionContext.current(),
        callback));

    sizeInBytes = buffer.remaining();
    this.firstLsn = firstLsn;
    this.lastLsn = lastLsn;
    this.firstSourceLsn = firstSourceLsn;
    this.lastSourceLsn = lastSourceLsn;
    this.triggerCheckpoint = false;
    // Buffer batches are never replicated or checkpoint-triggering.
    this.replicateTo = null;
  }

  /**
   * @return The checkpoint id (log offset) of the first entry
   * in this batch, or -1.
   */
  public long getCheckpointId() {
    return checkpointId;
  }

  /**
   * @return the completion callback for a checkpoint's update request
   */
  public com.peldavik.foundation.concurrent.Callback takeCompletionCallback() {
    com.peldavik.foundation.concurrent.Callback callback = completionCallback;
    completionCallback = null;
    return callback;
  }

  /**
   * Returns the number of records/entries in this batch.
   */
  public int getRecordCount() {
    return recordCount;
  }

  private int recordCount;

  /**
   * Returns the first entry in this batch.
   */
  public LogEntry getFirstRecord() {
    assert entries.size() > 0;
    return ((BatchEntry) entries.get(0)).entry;
  }

  /**
   * Returns the last entry in this batch.
   */
  public LogEntry getLastRecord() {
    assert entries.size() > 0;
    return ((BatchEntry) entries.get(entries.size() - 1)).entry;
  }

  /**
   * Adds all buffers of this batch to the given list of buffers. Does not clear the list
   */
  public void addBuffersTo(List buffers) {
    for (Iterator it = entries.iterator(); it.hasNext(); ) {
      BatchEntry e = (BatchEntry) it.next();
      buffers.addAll(e.buffers);
    }
  }

  /**
   * Creates views of all buffers in this batch.
   */
  public List copyBuffers() {
    List buffers = new ArrayList();
    for (Iterator it = entries.iterator(); it.hasNext(); ) {
      BatchEntry e = (BatchEntry) it.next();
      for (Iterator bit = e.buffers.iterator(); bit.hasNext(); ) {
        ReusableBuffer b = (ReusableBuffer) bit.next();
        buffers.add(b.createViewBuffer());
      }
    }
    return buffers;
  }

  /**
   * Frees all buffers and entries of this batch.
   */
  public void free() {
    for (Iterator it = entries.iterator(); it.hasNext(); ) {
      BatchEntry e = (BatchEntry) it.next();
      BufferPool.free(e.buffers);
      if (e.entry != null) {
        e.entry.free();
      }
    }
  }

  /**
   * Returns the name of the database this batch is associated with.
   */
  public String getDbName() {
    return dbName;
  }

  /**
   * Returns a list with all entries in this batch.
   */
  public List<LogEntry> getRecords() {
    List<LogEntry> result = new ArrayList<>();
    for (Iterator it = entries.iterator(); it.hasNext(); ) {
      BatchEntry e = (BatchEntry) it.next();
      // check for empty entry due to buffer batch initialization
      if (e.entry != null) {
        result.add(e.entry);
      }
    }
    return result;
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * Returns the log file this batch belongs to.
   */
  public LogFile getSequencer() {
    return owner;
  }

  /**
   * Whether this batch should get replicated.
   */
  public boolean isReplicated() {
    return replicateTo != null;
  }

  /**
   * @return The {@link ReplicaSet} that this batch should get replicated
   * to, or null.
   */
  public ReplicaSet getReplicateTo() {
    return replicateTo;
  }

  /**
   * First LSN in this batch.
   */
  public LogSequenceNumber getFirstLsn() {
    return firstLsn;
  }

  /**
   * Last LSN in this batch.
   */
  public LogSequenceNumber getLastLsn() {
    return lastLsn;
  }

  /**
   * First source LSN in this batch.
   */
  public LogSequenceNumber getFirstSourceLsn() {
    return firstSourceLsn;
  }

  /**
   * Last source LSN in this batch.
   */
  public LogSequenceNumber getLastSourceLsn() {
    return lastSourceLsn;
  }

  /**
   * @return The size of all the serialized entries in this batch.
   */
  public long getSizeInBytes() {
    return sizeInBytes;
  }

  /**
   * Whether this batch should trigger a checkpointing operation.
   */
  public boolean isCheckpointTriggered() {
    return triggerCheckpoint;
  }

  void setCheckpointSource(SegmentLayout checkpointSource) {
    this.checkpointSource = checkpointSource;
  }

  SegmentLayout getCheckpointSource() {
    return checkpointSource;
  }

  @Override
  public String toString() {
    return "LogBatch[db=" + dbName +
        ",count=" + entries.size() +
        ",sealed=" + sealed +
        ",sizeInBytes=" + sizeInBytes +
        ",firstLsn=" + firstLsn +
        ",lastLsn=" + lastLsn +
        ",firstSourceLsn=" + firstSourceLsn +
        ",lastSourceLsn=" + lastSourceLsn +
        ",triggerCheckpoint=" + triggerCheckpoint +
        ",replicateTo=" + replicateTo +
        "," + describeErrors() + "]";
  }

  private String describeErrors() {
    String errorString = "";
    if (writeError != null) {
      errorString = "writeError=" + ErrorResponses.describe(writeError) +
          ",";
    }
    if (replError != null) {
      errorString += "replError=" + ErrorResponses.describe(replError) +
          ",";
    }
    errorString += "writeSuccess=" + writeSuccess + ",replSuccess=" +
        replSuccess;
    return errorString;
  }

  public void complete(RPC.RPCHeader.ErrorResponse error) {
    // complete may run only once per batch; the failed flag is set whether or not an error was
    // passed.
    assert !failed;

    if (error == null) {
      // A success with a checkpoint callback still pending would mean that callback was never
      // taken through takeCompletionCallback.
      assert completionCallback == null;

      for (int i = 0; i < entries.size(); i++) {
        BatchEntry entry = (BatchEntry) entries.get(i);
        Callback completion = entry.completionCallback;

        // Each callback runs in the execution context of the request that added its entry.
        try (com.peldavik.foundation.concurrent.ContextScope scope =
                 com.peldavik.foundation.concurrent.ExecutionContext.attach(
                     entry.requestContext)) {
          completion.onSuccess(null);
        }
      }
    } else {
      // Failures propagate to all callbacks
      for (int i = 0; i < entries.size(); i++) {
        BatchEntry entry = (BatchEntry) entries.get(i);
        Callback completion = entry.completionCallback;

        try (com.peldavik.foundation.concurrent.ContextScope scope =
                 com.peldavik.foundation.concurrent.ExecutionContext.attach(
                     entry.requestContext)) {
          completion.onFailure(error);
        }
      }
      if (completionCallback != null) {
        completionCallback.onFailure(error);
      }
    }

    failed = true;
  }

  /**
   * Logs the message in the execution context of each entry.
   */
  public void traceAll(String msg) {
    for (Iterator it = entries.iterator(); it.hasNext(); ) {
      BatchEntry e = (BatchEntry) it.next();
      com.peldavik.foundation.concurrent.ExecutionContext context = e.requestContext;
      if (context != null) {
        context.log(msg);
      }
    }
  }

  /**
   * @return number of individual entries
   */
  public int getEntryCount() {
    return entries.size();
  }

  /**
   * @return the age in microseconds
   */
  public long getAgeMicros(long now) {
    return (now - createdNanos) / 1000;
  }

  /**
   * Returns the storage of this batch.
   */
  public ReplicaLogState getRecordStorage() {
    return storage;
  }

  /**
   * Seals this batch so that no more records can be added.
   */
  void seal() {
    sealed = true;
    PENDING_FLUSHED_BATCHES.increment();
    PENDING_LOG_WRITES.increment();
    PENDING_REPLICATIONS.increment();
  }

  /**
   * Requests the log write up to the last LSN of this batch.
   */
  void requestLogWrite()
      throws ErrorResponseException {
    // A write up to lastLsn covers every LSN of this batch, because the batch holds consecutive
    // LSNs only.
    logSequencer.write(lastLsn);
  }

  /**
   * Whether the batch has either finished successfully or has been failed.
   */
  public boolean hasWriteCompleted() {
    return writeSuccess || writeError != null;
  }

  /**
   * Registered callbacks are scheduled only after a successful write, not after a replication
   * result or an error.
   */
  public void onWriteSuccess() {
    assert !writeSuccess && writeError == null :
        this;

    writeSuccess = true;
    PENDING_LOG_WRITES.decrement();
    tryFinish(true);
    scheduleCallbacks();
  }

  public void onReplicationSuccess() {
    assert !replSuccess && replError == null : this;

    replSuccess = true;
    PENDING_REPLICATIONS.decrement();
    tryFinish(false);
  }

  public void onWriteError(RPC.RPCHeader.ErrorResponse error) {
    assert !writeSuccess && writeError == null : this + ": " + error;
    writeError = error;
    PENDING_LOG_WRITES.decrement();
    tryFinish(true);
  }

  public void onReplicationError(RPC.RPCHeader.ErrorResponse error) {
    assert !replSuccess && replError == null : this + ": " + error;
    replError = error;
    PENDING_REPLICATIONS.decrement();
    tryFinish(false);
  }

  /**
   * Tries to finish work if both executions succeeded or if either one failed
   */
  private void tryFinish(boolean isWriteCompletion) {
    // The result is reported only after both the write and the replication have produced a success
    // or an error. The isWriteCompletion flag passed on belongs to whichever of the two arrived
    // last.
    if (replError != null || replSuccess) {
      if (writeError != null || writeSuccess) {
        // report the result only once
        if (resultReturnedUpdater.getAndSet(this, 1) == 0) {
          PENDING_FLUSHED_BATCHES.decrement();
          callback.onBatchComplete(this, isWriteCompletion, writeError, replError);
        }
      }
    }
  }

  private void scheduleCallbacks() {
    Collection callbacals = storage.getRegisteredObjects();
    if (callbacals.isEmpty()) {
      return;
    }

    storage.addCallback(new NotifyCallbacksTask(this, dbName, callbacals));
  }
}
