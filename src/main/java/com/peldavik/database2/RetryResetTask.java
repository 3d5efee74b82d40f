package com.peldavik.database2;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.b.f.replica.ReplicaLogState;
import com.peldavik.b.f.replica.ReplicaTask;

/**
 * Finishes the reset of a database after a write error, queued on its log so that the tasks
 * queued before it run first.
 */
class RetryResetTask extends ReplicaTask {
  final Database owner;

  RetryResetTask(Database database, ReplicaLogState executor) {
    super(executor);
    this.owner = database;
  }

  @Override
  public boolean isReadOnly() {
    // Finishing a reset changes the database, so the task is marked as writing.
    return false;
  }

  @Override
  public void execute() {
    owner.finishReset();
  }

  @Override
  public void onError(Object error) {
    // A failed finish is only logged, and nothing retries it from here.
    Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Could not finish the reset of database %s: %s",
        owner.deviceName, owner.databaseName, error);
  }
}
