package com.peldavik.database2;

import com.peldavik.db.replication.async.CheckpointPolicy;
import com.peldavik.db.replication.async.CheckpointWriter;
import com.peldavik.db.replication.async.DatabaseStreamListener;
import com.peldavik.db.replication.async.MirrorTarget;
import com.peldavik.db.replication.async.StreamMonitor;

/**
 * Asynchronous replication of a device's databases from a source: a database follows the change
 * stream of its source until replication is paused or stopped.
 */
public interface DatabaseAccess {

    /**
     * Replication runs until setPaused or a stop. Paused replication may be started again.
     */
    void startReplication(String databaseName, DatabaseStreamListener options, CheckpointPolicy source,
            MirrorTarget retry, CheckpointWriter consistency, StreamMonitor handler);

    /** Stops following the source; paused replication may be started again. */
    void setPaused(String databaseName, boolean paused);
}
