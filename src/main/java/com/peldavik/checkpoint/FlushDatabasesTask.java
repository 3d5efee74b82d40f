package com.peldavik.checkpoint;

/**
 * Periodic check whether the databases need a checkpoint.
 */
class FlushDatabasesTask implements Runnable {
    final Checkpointer checkpointer;

    FlushDatabasesTask(Checkpointer checkpointer) {
        this.checkpointer = checkpointer;
    }

    @Override
    public void run() {
        // Each run makes exactly one flushDatabases call; this task keeps no state of its own.
        checkpointer.flushDatabases();
    }
}
