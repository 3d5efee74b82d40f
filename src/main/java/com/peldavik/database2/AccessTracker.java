package com.peldavik.database2;

import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;

/**
 * Counts the writes of a database that are applied in memory but not yet committed to its log, so
 * that a caller can wait until none is in flight.
 */
public class AccessTracker {
  private final String deviceName;
  private final String databaseName;
  private int writesInFlight;

  AccessTracker(String deviceName, String databaseName) {
    this.deviceName = deviceName;
    this.databaseName = databaseName;
  }

  public synchronized void beginWrite() {
    // Each call must be matched by one endWrite. Otherwise waitUntilIdle waits until its task is
    // cancelled, or forever without a task.
    writesInFlight++;
  }

  public synchronized void endWrite() {
    // An endWrite without a beginWrite fails here only when assertions are enabled.
    assert writesInFlight > 0 : databaseName;
    writesInFlight--;
    if (writesInFlight == 0) {
      // Waiters are woken only when the last write in flight ends.
      notifyAll();
    }
  }

  /**
   * Waits until no write is in flight; a given task is checked for cancellation every 100 ms.
   */
  public synchronized void waitUntilIdle(CancellableTask task) throws ErrorResponseException {
    // Logged once, before waiting, not on every round.
    if (writesInFlight > 0) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Waiting for %d writes in flight on database %s",
          deviceName, writesInFlight, databaseName);
    }
    while (writesInFlight > 0) {
      if (task != null && task.isCancelRequested()) {
        throw new ErrorResponseException(ErrorType.CANCELLED, task.getCancelReason());
      }
      try {
        // wait releases the monitor so endWrite can run. The 100 ms bound lets a cancel request be
        // seen without a notify.
        wait(100);
      } catch (InterruptedException e) {
        // Restores the interrupt flag before reporting the interrupt as IO_ERROR.
        Thread.currentThread().interrupt();
        throw new ErrorResponseException(ErrorType.IO_ERROR, e);
      }
    }
  }

  @Override
  public synchronized String toString() {
    return databaseName + ": " + writesInFlight + " writes in flight";
  }
}
