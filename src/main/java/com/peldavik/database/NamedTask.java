package com.peldavik.database;

import com.peldavik.foundation.concurrent.ShardedRunnable;

/**
 * A runnable with a name, which also serves as its shard key.
 */
public abstract class NamedTask extends ShardedRunnable {
    private final String taskName;

    public NamedTask(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public final Object getShardKey() {
        // Tasks with equal names share a shard key and thus run in sequence.
        return this.taskName;
    }

    public final String getTaskName() {
        return taskName;
    }

    @Override
    public final boolean isReadOnly() {
        // Every named task counts as a writer; subclasses cannot override this.
        return false;
    }

    @Override
    public abstract void run();
}
