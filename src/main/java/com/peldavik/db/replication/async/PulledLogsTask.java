/*
 * Processes a pulled chunk on the database's shard with live set to false. An invalid entry then
 * ends processing early instead of failing the chunk, and entries past a gap are dropped rather
 * than backlogged. The task owns the pulled buffer and frees it in both run and onError.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.google.protobuf.TextFormat;
import com.peldavik.database.NamedTask;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class PulledLogsTask extends NamedTask
{
    final PullCallback owner;

    final FetchedState pulledLogs;

    PulledLogsTask(PullCallback owner, String name, FetchedState pulledLogs)
    {
        super(name);
        this.owner = owner;
        this.pulledLogs = pulledLogs;
    }

    @Override
    public void run()
    {
        try {
            // This must come before processLogBuffer, which calls pullSourceLogs when a gap
            // remains. That call returns early while the flag is still set.
            owner.replicator.pullInProgress = false;
            owner.replicator.processLogBuffer(false, pulledLogs.buffer,
                    new PulledLogsCallback(this));
        }
        finally {
            BufferPool.free(pulledLogs.buffer);
        }
    }

    @Override
    public void onError(Object rer)
    {
        // If the executor cannot run the task, clearing the flag lets a later gap trigger a new
        // pull.
        owner.replicator.pullInProgress = false;
        BufferPool.free(pulledLogs.buffer);
        Logging.logMessage(Logging.LEVEL_WARN, PulledLogsTask.this,
                "(d:%d) Executor could not handle pull source logs result for database %s: %s",
                owner.replicator.database.getDeviceId(), owner.replicator.database.getName(),
                TextFormat.shortDebugString((RPC.RPCHeader.ErrorResponse) rer));
    }
}
