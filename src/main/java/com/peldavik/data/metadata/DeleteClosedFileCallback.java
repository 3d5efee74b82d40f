/*
 * Wraps a ResponseSink for the delete of a closed file: it counts successful and failed deletes on
 * StorageStage counters, logs failures, and then forwards each result or error to the wrapped sink
 * unchanged.
 */
package com.peldavik.data.metadata;

import com.google.protobuf.TextFormat;
import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

class DeleteClosedFileCallback extends ResponseSink {
  final ResponseSink delegate;
  final String fileName;

  DeleteClosedFileCallback(ResponseSink out, String fileName) {
    delegate = out;
    this.fileName = fileName;
  }

  public void onSuccess(Boolean providedBuffer, ExecutionPolicy pool) {
    // Only a true result counts as a successful delete; false is still forwarded to the delegate.
    if (providedBuffer) {
      StorageStage.deleteSuccessCounter.increment();
    }
    delegate.submit(providedBuffer, pool);
  }

  @Override
  public void deliverError(RPC.RPCHeader.ErrorResponse result, ExecutionPolicy pool) {
    // Cancellations and timeouts are forwarded without being counted or logged as failures.
    if (result.getErrorType() != RPC.ErrorType.CANCELLED && result.getErrorType() != RPC.ErrorType.TIMEOUT) {
      StorageStage.deleteFailedCounter.increment();
      Logging.logMessage(Logging.LEVEL_ERROR,
          this,
          "Deleting closed file failed for %s: %s",
          fileName,
          TextFormat.shortDebugString(result));
    }
    delegate.submitError(result, pool);
  }

  @Override
  public void deliver(Object value, ExecutionPolicy pool) {
    // The untyped value is cast to Boolean, so any other type throws ClassCastException here.
    onSuccess((Boolean) value, pool);
  }
}
