/*
 * Bridges the end of a checkpoint reinitialization back into the replication flow. It carries the
 * context of one state fetch: the target request, the database handle, the subscription, the
 * caller's callback and the fetched LSN. On success it queues a CheckpointPullTask on the shard
 * locker under the request's database name. On error it passes the error response straight to the
 * caller's callback.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database2.Database;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.replication.state.ChunkRequest;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CheckpointPullCallback extends Callback {
    final ShardLocker queue;
    final ChunkRequest target;
    final Database checkpointHandle;
    final ReplicationSubscription subscription;
    final Callback callback;
    /**
     * LSN of the fetched checkpoint. This value, not the handle's own LSN, is what the task
     * reports to the caller.
     */
    final LogSequenceNumber lsn;
    final ReplicationStateFetcher owner;

    CheckpointPullCallback(ReplicationStateFetcher owner,
                                  ShardLocker queue, ChunkRequest target, Database checkpoint,
                                  ReplicationSubscription subscription,
                                  Callback callback, LogSequenceNumber lsn) {
        this.owner = owner;
        this.queue = queue;
        this.target = target;
        this.checkpointHandle = checkpoint;
        this.subscription = subscription;
        this.callback = callback;
        this.lsn = lsn;
    }

    public void onCheckpointPulled(Void response) {
        queue.lockShard(new CheckpointPullTask(this, target.getDatabaseName()));
    }

    public void onPullFailed(RPC.RPCHeader.ErrorResponse errorResponse) {
        callback.onFailure(errorResponse);
    }

    @Override
    public void handle(Object response) {
        // The cast accepts null or a Void; any other response object throws ClassCastException.
        onCheckpointPulled((Void)
                response);
    }

    @Override
    public void onError(Object cause) {
        onPullFailed((RPC.RPCHeader.ErrorResponse) cause);
    }
}
