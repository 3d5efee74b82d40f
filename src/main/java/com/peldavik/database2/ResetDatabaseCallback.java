/*
 * Drives a database reset after its log has been closed. On success it computes a retry delay,
 * schedules a ResetTask at once and asks the owner to initialize after that delay. On error it
 * logs and still schedules the reset, so a failed close does not stop re-initialization.
 * Scheduling goes through the owner's executor.
 */
package com.peldavik.database2;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

class ResetDatabaseCallback extends Callback {
  final Database owner;
  ResetDatabaseCallback(Database database) {
    this.owner = database;
  }

  public void runReset(Void nothing) {
  	// Requires the log to be absent or already closed before the reset proceeds.
  	assert owner.log == null || owner.log.isClosed() : owner.log.toString();
    long delay;
    try {
      delay = owner.computeRetryDelay(Database.resetTimeout.getInMs());
    } catch (ErrorResponseException e) {
      assert e.getErrorType() != ErrorType.RETRY : owner.toString();
      if (e.getErrorType() == ErrorType.RETRY) {
        // A RETRY error restarts the reset through the log stage with this same callback, instead
        // of reporting a failure.
        owner.logStage.reset(owner.log, this);
      } else {
        handleError(e.getErrorResponse());
      }
      return;
    }

    // Reset right away, initialize after the computed delay.
    scheduleReset(0);
    owner.scheduleInitialize(delay);
  }
  
  public void handleError(ErrorResponse errorResponse) {
  	assert owner.log == null || owner.log.isClosed() : owner.log.toString();
    Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Trying to re-initialize database %s despite error after reset's close: %s / %s",
        owner.deviceName, owner.databaseName, errorResponse.getErrorMessage(), errorResponse.getErrorType());
    scheduleReset(0);
  }

  final void scheduleReset(int delayMs) {
    try {
      owner.executor.schedule(new ResetTask(this), delayMs, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException e) {
      // A rejected schedule is only logged, so no ResetTask runs and no caller is notified.
      Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Reset for database %s canceled. Ignore if this occurred during shutdown: %s",
          owner.deviceName, owner.databaseName, e.getMessage());
    }
  }

  @Override
  public void handle(Object result) {
    runReset((Void)result);
  }

  @Override
  public void onError(Object errorResponse) {
    handleError((ErrorResponse)errorResponse);
  }
}
