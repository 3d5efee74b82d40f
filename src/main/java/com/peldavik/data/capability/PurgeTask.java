package com.peldavik.data.capability;

import com.peldavik.foundation.logging.Logging;

/**
 * The loop of the open file table's purge thread: one purge round, then a sleep for as long as the
 * round asks, until the thread is interrupted. While a round runs, purgeRunning is set under the
 * thread's monitor, and the monitor is notified when it ends, so shutdown() can wait for it.
 */
class PurgeTask implements Runnable {
  private final OpenFileTable table;

  PurgeTask(OpenFileTable table) {
    this.table = table;
  }

  @Override
  public void run() {
    // An interrupt during a purge round is only seen here, after the round, or by the next sleep,
    // which throws at once while the flag is set.
    while (!Thread.currentThread().isInterrupted()) {
      synchronized (table.purgeThread) {
        table.purgeRunning = true;
      }
      long sleepTime;
      try {
        sleepTime = table.purgeOpenFiles();
      } finally {
        synchronized (table.purgeThread) {
          table.purgeRunning = false;
          table.purgeThread.notifyAll();
        }
      }
      try {
        // Each round sets the length of the next pause by its return value.
        Thread.sleep(sleepTime);
      } catch (InterruptedException e) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "open file purging stopped");
        return;
      }
    }
  }
}
