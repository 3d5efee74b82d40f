/*
 * Replica task that applies a whole batch of fetched log entries to the local database, straight
 * from their shared buffer, through the processor's log applier. It first checks for cancellation,
 * then calls applyBatch with the database's current LSN and the first entry's LSN, passing a
 * BatchApplyCompletion for the outcome. Missing state, obsolete batches and thrown error responses
 * are finished here, by completing the callback and freeing the buffer. The default result is left
 * to the BatchApplyCompletion.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.RPC;
import com.peldavik.db.log.ApplyResult;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.replica.ReplicaLogState;
import com.peldavik.b.f.replica.ReplicaTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.util.List;

class BatchApplyTask extends ReplicaTask {

  final Callback callback;
  final List<LogEntry> entries;
  final List<Integer> entryIndices;
  /**
   * Holds the encoded entries of the batch and is released to the BufferPool by whichever path
   * finishes the batch.
   */
  final ReusableBuffer buffer;
  final LogSequenceNumber batchEnd;
  final StateFetchProcessor processor;

  /**
   * Creates a task that applies a batch of fetched log entries.
   *
   * @param replica Replica to which the task is submitted.
   */
  BatchApplyTask(StateFetchProcessor processor, ReplicaLogState replica, Callback callback, List<LogEntry> entries, List<Integer> entryIndices, ReusableBuffer buffer, LogSequenceNumber batchEnd) {
    super(replica);
    this.processor = processor;
    this.callback = callback;
    this.entries = entries;
    this.entryIndices = entryIndices;
    this.buffer = buffer;
    this.batchEnd = batchEnd;
  }

  @Override
  public boolean isReadOnly() {
    // Returning false marks the task as one that changes the database.
    return false;
  }

  @Override
  public void execute() {
    try {
      // Cancellation is checked before anything is applied, so a canceled fetch does not apply
      // this batch.
      if (processor.task.isCancelRequested()) {
        callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.CANCELLED, "Task was canceled because " + processor.task.getCancelReason()));
        return;
      }

      LogSequenceNumber originalLsn = processor.database.getLsn();
      // entries.get(0) needs a non-empty batch; onLogBatch rejects empty entry lists before this
      // task is created.
      ApplyResult applyResult = processor.applier.applyBatch(processor.database,
          processor.database.getName(), originalLsn,
          entries.get(0).getLsn(),
          entries, entryIndices, buffer,
          new BatchApplyCompletion(this));
      if (Logging.isDebug())
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "(d:%s) %s state fetching processing (up to excl %s) done, new LSN %s -> %s", processor.deviceId,
            processor.database.getName(), batchEnd, processor.database.getLsn(), applyResult);
      assert applyResult != ApplyResult.CONFLICTING : entries.get(0).describe();
      switch (applyResult) {
        case CONFLICTING:
          assert applyResult != ApplyResult.CONFLICTING :
              "processBackupUpdateBatch does not return CONFLICTING";
          break;
        case STATE_MISSING:

          // The failure carries the CANCELLED type, so a FetchCallback receiving it turns it into
          // an aborted FetchResult instead of a plain failure.
          Logging.logMessage(Logging.LEVEL_WARN, this,
              "(d:%s) Could not apply next received log entry range because of missing state: " +
                  "tried to apply %s, but database has current LSN %s.",
              processor.deviceId, entries.get(0).describe(), processor.database.getLsn());
          BufferPool.free(buffer);
          callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.CANCELLED, "State is missing, local " + processor.database.getLsn() + " received " + entries.get(0).getLsn()));
          return;
        case OBSOLETE:
          // For an obsolete batch, success is reported with the database's LSN as it stands after
          // the applyBatch call.
          LogSequenceNumber newLsn = processor.database.getLsn();
          callback.onSuccess(newLsn);
          BufferPool.free(buffer);
          return;
        default:
          // Successful batches are completed by the BatchApplyCompletion.
          return;
      }
    } catch (ErrorResponseException ex) {
      // Thrown by getLsn or applyBatch; the buffer is freed here and the error response is passed
      // on.
      BufferPool.free(buffer);
      callback.onFailure(ex.getErrorResponse());
    }
  }

  /**
   * Error path for when the task itself fails on the replica: it frees the buffer and forwards the
   * error.
   */
  public void handleErrorResponse(RPC.RPCHeader.ErrorResponse error) {
    BufferPool.free(buffer);
    callback.onFailure(error);
  }

  @Override
  public void onError(Object o) {
    handleErrorResponse((RPC.RPCHeader.ErrorResponse) o);
  }
}
