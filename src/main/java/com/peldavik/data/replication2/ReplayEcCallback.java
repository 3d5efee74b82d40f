package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * Result of an EC commit id update issued again with the truncate log loaded from the other
 * replicas; the replica accepts new work again either way.
 */
class ReplayEcCallback extends ResponseSink {
    final EcCommitIdCallback parent;

    ReplayEcCallback(EcCommitIdCallback parent) {
        this.parent = parent;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        EcCommitIdHandler update = parent.parent;
        // The flag is cleared on both paths before answering. If it stayed set, the replica would
        // not accept new work again.
        update.handler.replayInProgress = false;
        update.responseSink.submit(result, policy);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
        EcCommitIdHandler update = parent.parent;
        update.handler.replayInProgress = false;
        // The log was just replayed, so a replica that still finds it outdated cannot catch up.
        update.responseSink.submitError(err.getErrorType() == RPC.ErrorType.RETRY
                ? BackupHandler.truncateLogOutdatedError : err, policy);
    }
}
