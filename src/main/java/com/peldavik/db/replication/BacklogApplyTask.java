/*
 * Binds one backlog pass to a database and applier as a task for a queue; run applies the backlog
 * with the stored applier.
 */
package com.peldavik.db.replication;

import com.peldavik.database2.Database;
import com.peldavik.db.log.exec.ExecutionQueue;
import com.peldavik.replication.log.LogApplier;

/**
 * Applies the backlogged log entries of a database on its replication queue.
 */
class BacklogApplyTask implements Runnable {
    final ReplicaBacklog backlog;
    final ExecutionQueue queue;
    final Database database;
    final LogApplier applier;

    BacklogApplyTask(ReplicaBacklog backlog, ExecutionQueue queue, Database database, LogApplier applier) {
        this.backlog = backlog;
        this.queue = queue;
        this.database = database;
        this.applier = applier;
    }

    @Override
    public void run() {
        // The whole pass happens inside the backlog; this task only supplies the database and
        // applier it was built with.
        backlog.applyBacklog(database, applier);
    }
}
