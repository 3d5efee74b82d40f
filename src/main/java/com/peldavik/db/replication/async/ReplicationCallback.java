/*
 * Completion of logSender.processEntries for the entries that processLogBuffer sent for
 * application. On success it queues a ReplicationDoneTask on the database's shard. Failures go
 * straight to the caller's callback.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicationCallback extends Callback
{
    final AsyncReplicator replicator;

    /**
     * This tells ReplicationDoneTask whether the entries came from the live stream, which decides
     * whether it starts another pull.
     */
    final boolean liveStream;

    final Callback callback;

    ReplicationCallback(AsyncReplicator replicator, boolean liveStream, Callback callback)
    {
        this.replicator = replicator;
        this.liveStream = liveStream;
        this.callback = callback;
    }

    @Override
    public void handle(Object onSuccessArg)
    {
        replicator.taskQueue.lockShard(new ReplicationDoneTask(this, replicator.database.getName()));
    }

    @Override
    public void onError(Object rer)
    {
        callback.onFailure((RPC.RPCHeader.ErrorResponse) rer);
    }
}
