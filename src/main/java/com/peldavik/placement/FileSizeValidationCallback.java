/*
 * Ends a file's enforcement after its size check that FilePlacementEnforcer queued. On success the
 * file state is reported unchanged. A retryable error or ENOENT marks the file
 * INCONSISTENT_FILESIZE and records it as LOST through failTask, so PlacementLogCallback does the
 * final report. Any other error is only logged, and the state is reported as is.
 */
package com.peldavik.placement;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.client.JniFileOperations;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.proto.MRCDATAMODEL.FileErrorDetails.ErrorCode;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.util.Codec;
import com.peldavik.util.UnitFormatter;

/**
 * Evaluate the response from the file size validation RPC and then set the file to a good state or failure state.
 */
class FileSizeValidationCallback extends Callback {

  final FilePlacementEnforcer task;

  FileSizeValidationCallback(FilePlacementEnforcer task) {
    this.task = task;
  }

  /**
   * The returned size is not used; a success alone means the check passed.
   */
  public void onSizeValidated(Long fileSize) {
    task.callback.onSuccess(task.taskState);
  }

  public void onSizeMismatch(RPC.RPCHeader.ErrorResponse errorResponse) {
    // Both retryable error types and a missing file lead to the LOST error; nothing is retried
    // here.
    if (JniFileOperations.ERROR_TYPES_RETRYABLE.contains(errorResponse.getErrorType())
        || errorResponse.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_ENOENT) {
      // Record the file as lost.
      task.taskState.status = PlacementEvent.INCONSISTENT_FILESIZE;
      task.taskState.statusMessage =
          "File size validation failed due to inconsistent file size " + errorResponse;
      // The first message is stored with the file error; the second is logged by
      // PlacementLogCallback only if the enforcer has a listener.
      task.failTask(
          MRCDATAMODEL.FileErrorDetails.ErrorCode.LOST,
          Codec.formatMessage(
              "available file data does not match the expected truncate epoch %d or file size %s",
              task.taskState.getFile().getTruncateEpoch(),
              UnitFormatter.formatBinaryBytes(task.taskState.getFile().getFileSize())),
          Codec.formatMessage(
              "File size validation for file %s failed with error %s/%s",
              task.file.getPath().toStringUtf8(),
              errorResponse.getErrorType() == RPC.ErrorType.ERRNO
                  ? errorResponse.getPosixErrno()
                  : errorResponse.getErrorType(),
              errorResponse.getErrorMessage()));
      return;
    }

    // Any other error is only logged and the file is reported as is.
    Logging.logMessage(
        4,
        task,
        "File size validation for file %s failed unexpectedly with error %s/%s",
        task.file.getPath().toStringUtf8(),
        errorResponse.getErrorType() == RPC.ErrorType.ERRNO
            ? errorResponse.getPosixErrno()
            : errorResponse.getErrorType(),
        errorResponse.getErrorMessage());
    // The file still counts as processed with its current status, even though the size was not
    // confirmed.
    task.callback.onSuccess(task.taskState);
  }

  @Override
  public void handle(Object response) {
    onSizeValidated((Long) response);
  }

  @Override
  public void onError(Object errorResponse) {
    onSizeMismatch((RPC.RPCHeader.ErrorResponse) errorResponse);
  }
}
