package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * Result of a backup write issued again with the truncate log loaded from the other replicas;
 * the replica accepts new work again either way.
 */
class ReplayTruncateCallback extends ResponseSink {
    final TruncateLogReplayCallback parent;

    ReplayTruncateCallback(TruncateLogReplayCallback parent) {
        this.parent = parent;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        ReplicaWriteCallback write = parent.parent;
        // On both paths the flag is cleared and the timer stopped before answering. The replica
        // then accepts new work, and the measured latency includes the replay.
        write.handler.replayInProgress = false;
        write.timer.stop();
        write.responseSink.submit(result, policy);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
        ReplicaWriteCallback write = parent.parent;
        write.handler.replayInProgress = false;
        write.timer.stop();
        // The log was just replayed, so a replica that still finds it outdated cannot catch up.
        write.responseSink.submitError(err.getErrorType() == RPC.ErrorType.RETRY
                ? BackupHandler.truncateLogOutdatedError : err, policy);
    }
}
