/*
 * Handles the result of deleting an expired or temporary file. A successful delete, or ENOENT
 * because the file is already gone, marks the state as volume unknown so that the task skips its
 * counters. Other I/O errors are turned into an IO_ERROR response.
 */
package com.peldavik.placement;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.io.IOException;

/**
 * Handles the result of deleting an expired or temporary file.
 */
class RetentionExpiredCallback extends Callback {

  final FilePlacementEnforcer task;

  RetentionExpiredCallback(FilePlacementEnforcer task) {
    this.task = task;
  }

  public void onRetentionHandled(Void nothing) {
    // Marking the state unknown means the RETENTION_EXPIRED status set earlier is never recorded
    // by applyFileState.
    task.taskState.setVolumeUnknown(true);
    task.callback.onSuccess(task.taskState);
  }

  public void onDeleteFailure(IOException error) {
    // Unlike the other callbacks, the error arrives as an IOException, and only a
    // PosixErrorException carrying ENOENT counts as success.
    if ((error instanceof PosixErrorException)
        && ((PosixErrorException) error).getPosixError()
            == RPC.POSIXErrno.POSIX_ERROR_ENOENT) {
      // The file is already gone.
      task.taskState.setVolumeUnknown(true);
      task.callback.onSuccess(task.taskState);
    } else {
      // The exception's message is kept and its type is replaced with IO_ERROR, so handleError
      // decides the task's fate from that type.
      task.callback.onFailure(
          RPC.RPCHeader.ErrorResponse.newBuilder()
              .setErrorType(RPC.ErrorType.IO_ERROR)
              .setErrorMessage(error.getMessage())
              .build());
    }
  }

  @Override
  public void handle(Object response) {
    onRetentionHandled((Void) response);
  }

  @Override
  public void onError(Object errorResponse) {
    onDeleteFailure((IOException) errorResponse);
  }
}
