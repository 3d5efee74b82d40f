/*
 * Completion callback that the log applier receives for a batch submitted by BatchApplyTask. On
 * success it counts the batch's entries in the processed-entries metric, reads the database's new
 * LSN and passes it to the task's callback. On an error response, or when reading the LSN fails,
 * it frees the batch buffer and forwards the error.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.RPC;
import com.peldavik.database.MetricKeys;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class BatchApplyCompletion extends Callback {
  final BatchApplyTask task;

  BatchApplyCompletion(BatchApplyTask task) {
    this.task = task;
  }

  public void completed(Void result) {
    // Adds the whole batch at once, e.g. 50 for a 50-entry batch, labeled by database name and
    // device id.
    StateFetchProcessor.entriesProcessedMetric.add(
            MetricKeys.databaseLabels(task.processor.database.getName(),
                task.processor.deviceId.toString()),
            task.entries.size());
    try {
      LogSequenceNumber newLsn = task.processor.database.getLsn();
      task.callback.onSuccess(newLsn);
      BufferPool.free(task.buffer);
    } catch (ErrorResponseException ex) {
      assert task.buffer.remaining() == 0;
      BufferPool.free(task.buffer);
      task.callback.onFailure(ex.getErrorResponse());
    }
  }

  public void handleErrorResponse(RPC.RPCHeader.ErrorResponse error) {
    BufferPool.free(task.buffer);
    task.callback.onFailure(error);
  }

  @Override
  public void handle(Object o) {
    completed((Void) o);
  }

  @Override
  public void onError(Object o) {
    handleErrorResponse((RPC.RPCHeader.ErrorResponse) o);
  }
}
