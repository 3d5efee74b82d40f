/*
 * Ends the failTask path once the file error has been recorded in the metadata, by reporting the
 * file state or the error to the task's callback.
 */
package com.peldavik.placement;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Handles the result of recording a file error in the metadata.
 */
class PlacementLogCallback extends Callback {

  final FilePlacementEnforcer task;
  final String logMessage;

  PlacementLogCallback(FilePlacementEnforcer task, String logMessage) {
    this.task = task;
    this.logMessage = logMessage;
  }

  public void onPlacementFinished(Boolean result) {
    // Only a true result with a listener present logs the message and counts the file error; a
    // false result just reports the state.
    if (result) {
      if (task.listener != null) {
        if (logMessage != null) {
          Logging.logMessage(Logging.LEVEL_WARN, task, logMessage);
        }
        task.listener.incrementNewFileWithErrorCount();
      }
    }
    // The state is reported on every successful reply, whatever the result value.
    task.callback.onSuccess(task.taskState);
  }

  public void onPlacementError(RPC.RPCHeader.ErrorResponse errorResponse) {
    // The file no longer exists.
    if (errorResponse.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_ENOENT) {
      // A file that no longer exists is marked unknown, so EnforcePlacementTask leaves it out of
      // the counters and only moves the cursor.
      task.taskState.setVolumeUnknown(true);
      task.callback.onSuccess(task.taskState);
    } else {
      // Other errors reach EnforcePlacementTask.handleError through the file result callback.
      task.callback.onFailure(errorResponse);
    }
  }

  @Override
  public void handle(Object response) {
    onPlacementFinished((Boolean) response);
  }

  @Override
  public void onError(Object errorResponse) {
    onPlacementError((RPC.RPCHeader.ErrorResponse) errorResponse);
  }
}
