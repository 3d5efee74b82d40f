/*
 * Wraps a live log chunk, queued by AsyncReplicator.queueLiveLogs under the database name, and
 * runs it through processLogBuffer with live set to true. The task owns the buffer and frees it
 * after processing or when the executor reports an error, so the callback never frees it.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.peldavik.database.NamedTask;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ProcessLogTask extends NamedTask
{
    final ReusableBuffer buffer;

    final AsyncReplicator replicator;

    final Callback callback;

    ProcessLogTask(AsyncReplicator replicator, String keyspace,
            ReusableBuffer buffer, Callback callback)
    {
        super(keyspace);
        this.replicator = replicator;
        this.buffer = buffer;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        try {
            replicator.processLogBuffer(true, buffer, callback);
        }
        finally {
            // Freed in finally so the buffer is returned even when processLogBuffer throws; none
            // of its early failure returns free it themselves.
            BufferPool.free(buffer);
        }
    }

    @Override
    public void onError(Object rer)
    {
        BufferPool.free(buffer);
        callback.onFailure((RPC.RPCHeader.ErrorResponse) rer);
    }
}
