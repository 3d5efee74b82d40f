package com.peldavik.b.f.replica;

import com.peldavik.foundation.logging.Logging;

/**
 * Runs a plain task of a database's replication queue on the database's sequencer queue, with the
 * database's log batch bound (see {@link ReplicaLogState#execute(Runnable)}).
 */
class QueuedRunnableTask extends ReplicaTask {
    final String databaseName;
    final Runnable task;

    QueuedRunnableTask(ReplicaLogState database, Runnable task) {
        super(database);
        // Taken at construction for the warning message.
        this.databaseName = database.getDatabaseName();
        this.task = task;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void execute() {
        task.run();
    }

    @Override
    public void onError(Object error) {
        // A plain task has no callback, so its failure is only logged as a warning.
        Logging.logMessage(Logging.LEVEL_WARN, this, "Queued task %s of database %s failed: %s", task, databaseName, error);
    }
}
