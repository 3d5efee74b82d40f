package com.peldavik.database.transaction;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.b.f.replica.ReplicaLogState;
import com.peldavik.b.f.replica.ReplicaTask;

/**
 * Gives a database log, once its indexes exist, the filter its stale update entries pass through;
 * queued on the log so that it runs before the writes to the new indexes.
 */
public class LogInitTask extends ReplicaTask {
  final ReplicaLogState log;

  public LogInitTask(ReplicaLogState log) {
    super(log);
    this.log = log;
  }

  @Override
  public boolean isReadOnly() {
    // Reports itself as a writing task because it replaces the log's storage.
    return false;
  }

  @Override
  public void execute() {
    log.setStorage(new LogRecordFilter(log.getDatabaseName()));
  }

  @Override
  public void onError(Object error) {
    // A failure is only logged, not rethrown. The filter is then not set.
    Logging.logMessage(Logging.LEVEL_WARN, this, "Could not set up the log filter of database %s: %s",
        log.getDatabaseName(), error);
  }
}
