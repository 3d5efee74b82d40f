package com.peldavik.db.task;

import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.foundation.concurrent.ShardedRunnable;
import com.peldavik.rpc.ErrorResponses;

/**
 * Fails every runnable handed to it because the task is no longer associated with an executor.
 */
class OrphanTaskCallback implements ShardLocker {
    /**
     * The task this callback was created for; the error message built below uses this object's own
     * string form, not the task's.
     */
    final ReplicationTask task;

    OrphanTaskCallback(ReplicationTask task) {
        this.task = task;
    }

    @Override
    public void lockShard(ShardedRunnable runnable) {
        // Every runnable fails straight away with an I/O error instead of running, so no work
        // reaches a shard for an orphaned task.
        runnable.deliverError(ErrorResponses.ioError("Task was no longer associated with executor: "
                + this));
    }
}
