/*
 * Base class for database tasks run on the sequencer executor: the shard key is the database name
 * taken at construction. run rebinds the database's LogBatchManager and then calls execute. An
 * ErrorResponseException from execute fails that whole batch instead of propagating to the
 * executor.
 */
package com.peldavik.b.f.replica;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ShardedRunnable;

/**
 * Subclasses must implement {@link #execute()}. Has to be scheduled via
 * {@link ReplicaLogState#execute(ReplicaTask)}.
 */
public abstract class ReplicaTask extends ShardedRunnable {
  private final String databaseName;
  private final LogBatchManager batch;

  public ReplicaTask(ReplicaLogState database) {
    this.databaseName = database.getDatabaseName();
    this.batch = database.getBatch();
    // The batch is captured once here, so later tasks keep the manager that existed at
    // construction.
    assert batch != null;
  }

  @Override
  public final Object getShardKey() {
    return databaseName;
  }

  @Override
  public final void run() {
    rebindBatch(batch);
    try {
      execute();
    } catch (ErrorResponseException e) {
      // The error fails the whole batch, not just this task.
      batch.fail(e.getErrorResponse());
    }
  }

  public abstract void execute() throws ErrorResponseException;
}
