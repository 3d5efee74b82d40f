/*
 * Receives the result of the pull started by AsyncReplicator.pullSourceLogs. On success it queues
 * a PulledLogsTask with the FetchedState on the database's shard, so pulled logs go through the
 * same queue as live chunks. On error it only logs and clears the pull flag.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.google.protobuf.TextFormat;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class PullCallback extends Callback
{
    final AsyncReplicator replicator;

    PullCallback(AsyncReplicator replicator)
    {
        this.replicator = replicator;
    }

    @Override
    public void handle(Object onSuccessArg)
    {
        replicator.taskQueue.lockShard(new PulledLogsTask(this, replicator.database.getName(), (FetchedState) onSuccessArg));
    }

    @Override
    public void onError(Object rer)
    {
        // Without this reset pullSourceLogs would keep returning early, and no later gap could
        // start a pull.
        replicator.pullInProgress = false;
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "(d:%d) Could not pull source logs for database %s: %s",
                replicator.database.getDeviceId(), replicator.database.getName(),
                TextFormat.shortDebugString((RPC.RPCHeader.ErrorResponse) rer));
    }
}
