package com.peldavik.replication.state;

import com.peldavik.proto.RPC;
import com.peldavik.db.log.ApplyResult;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.replica.ReplicaLogState;
import com.peldavik.b.f.replica.ReplicaTask;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * A task to apply a single fetched log entry to the database.
 *
 * <p>Results other than OK are passed to the given future right away.
 */
class EntryApplyTask extends ReplicaTask {
  @Override
  public boolean isReadOnly() {
    return false;
  }

  /**
   * OK is not completed here; the LogApplyCallback is expected to complete the future, so
   * applyEntries does not block forever.
   */
  @Override
  public void execute() {
    ApplyResult applyResult = processor.applier.applyEntry(processor.database, entry,
        fromLsn, toLsn,
        epoch,
        new LogApplyCallback(this));
    switch (applyResult) {
    case OBSOLETE:
    // These results finish at once, since no asynchronous apply is pending.
    case STATE_MISSING:
    case CONFLICTING:
      result.onSuccess(applyResult);
      break;
    default:
      break;

    }
  }

  final LogEntry entry;
  final LogSequenceNumber fromLsn;
  /**
   * Value of the database's last primary LSN when the task was created, not a range end derived
   * from the entry.
   */
  final LogSequenceNumber toLsn;
  /**
   * The primary device id of the replica when the task was created, passed to the applier as the
   * epoch.
   */
  final long epoch;
  final RpcFuture<ApplyResult> result;
  final StateFetchProcessor processor;

  /**
   * Creates a task to apply a fetched log entry.
   *
   * @param replica Replica to which the task is submitted.
   */
  EntryApplyTask(StateFetchProcessor processor, ReplicaLogState replica,
      LogEntry entry,
      LogSequenceNumber fromLsn, LogSequenceNumber toLsn, long epoch, RpcFuture<ApplyResult> result) {
    super(replica);
    this.processor = processor;
    this.entry = entry;
    this.fromLsn = fromLsn;
    this.toLsn = toLsn;
    this.epoch = epoch;
    this.result = result;
  }

  public void handleErrorResponse(RPC.RPCHeader.ErrorResponse error) {
    // Fails the future so the thread blocked in applyEntries wakes up instead of waiting forever.
    result.fail(error);
  }

  @Override
  public void onError(Object o) {
    handleErrorResponse((RPC.RPCHeader.ErrorResponse) o);
  }
}
