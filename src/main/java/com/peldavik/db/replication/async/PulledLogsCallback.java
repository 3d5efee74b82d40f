/*
 * Receives the outcome of processing a pulled chunk in PulledLogsTask. Success needs no work here
 * because processLogBuffer and ReplicationDoneTask start any follow-up pull themselves. Failures
 * are only logged.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.google.protobuf.TextFormat;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class PulledLogsCallback extends Callback
{
    final PulledLogsTask owner;

    PulledLogsCallback(PulledLogsTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void handle(Object onSuccessArg)
    {
    }

    @Override
    public void onError(Object rer)
    {
        // owner.owner is the PullCallback, which gives access to the replicator and its current
        // pull request.
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "(d:%d) Could not process pulled source logs (%s) for database %s: %s",
                owner.owner.replicator.database.getDeviceId(), owner.owner.replicator.pullRequest,
                owner.owner.replicator.database.getName(),
                TextFormat.shortDebugString((RPC.RPCHeader.ErrorResponse) rer));
    }
}
