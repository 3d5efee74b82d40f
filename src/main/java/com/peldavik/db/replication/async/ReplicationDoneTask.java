/*
 * Finishes a chunk once its entries have been applied. It first drains any backlog that now
 * follows sourceLsn, then reports sourceLsn to the caller.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.peldavik.database.NamedTask;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicationDoneTask extends NamedTask
{
    final ReplicationCallback owner;

    ReplicationDoneTask(ReplicationCallback owner, String name)
    {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.replicator.drainBacklog();

        // After a pulled chunk, pulling continues chunk by chunk from the new sourceLsn until live
        // logs have been applied.
        if (!owner.liveStream && !owner.replicator.liveStreamActive) {
            owner.replicator.pullSourceLogs();
        }

        owner.callback.onSuccess(owner.replicator.sourceLsn);
    }

    @Override
    public void onError(Object rer)
    {
        owner.callback.onFailure((RPC.RPCHeader.ErrorResponse) rer);
    }
}
