package com.peldavik.database2;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.b.f.replica.ReplicaLogState;
import com.peldavik.b.f.replica.ReplicaTask;

import java.util.Collection;

/**
 * Applies records to the in-memory indexes of a database on its log queue, in order with the log
 * work queued before.
 */
class DatabaseUpdateTask extends ReplicaTask {
  final Database owner;
  final Collection updates;

  DatabaseUpdateTask(Database database, ReplicaLogState executor, Collection updates) {
    super(executor);
    this.owner = database;
    this.updates = updates;
  }

  @Override
  public boolean isReadOnly() {
    // Writes the in-memory indexes, so it is not read-only.
    return false;
  }

  @Override
  public void execute() {
    // Unchecked cast: updates must hold only IndexRecord2. Another element throws partway, after
    // earlier records are already applied.
    for (IndexRecord2 update : (Collection<IndexRecord2>) updates) {
      owner.getIndexes().applyEntry(update);
    }
  }

  @Override
  public void onError(Object error) {
    Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Could not apply %d records to database %s: %s",
        owner.deviceName, updates.size(), owner.databaseName, error);
  }
}
