package com.peldavik.database2;

import com.peldavik.foundation.logging.Logging;

/**
 * Lets a database that was reset seek its lease again (initialize checks the state and the
 * primary role).
 */
class InitializeTask implements Runnable {
  final Database owner;

  InitializeTask(Database database) {
    this.owner = database;
  }

  @Override
  public void run() {
    // A failure is only logged and not rethrown, so the thread running the task carries on. The
    // database stays uninitialized until something calls initialize again.
    try {
      owner.initialize();
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Database %s not initialized after reset: %s",
          owner.deviceName, owner.databaseName, e);
    }
  }
}
