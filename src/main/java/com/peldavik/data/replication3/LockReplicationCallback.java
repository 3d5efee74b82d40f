/*
 * Completion handler for the lock list that unlock sends from the primary to the backups; it turns
 * the quorum outcome into a result on a plain callback. Success forwards the result, a single
 * error is reported to the replication stage with the captured replica set version before the
 * callback fails, and handleCompletion lets the stage derive the reply error from the collected
 * quorum error state.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication2.CompletionHandler;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader;

class LockReplicationCallback extends CompletionHandler<Void> {
    final Callback reply;

    final ReplicatedFile file;
    final long version;
    final ReplicaOperations replica;
    final LockReplicationStage stage;

    LockReplicationCallback(LockReplicationStage stage, Callback reply, ReplicatedFile file, long version,
                            ReplicaOperations replica) {
        this.stage = stage;

        this.reply = reply;
        this.file = file;
        this.version = version;
        this.replica = replica;
    }

    public void complete(Void result, ExecutionPolicy policy) {
        reply.onSuccess(result);
    }

    @Override
    public void deliver(Void result, ExecutionPolicy policy) {
        complete(result, policy);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        // The error is reported to the stage before the callback fails, with the version read when
        // the send began.
        stage.context.reportReplicaError(file, version, error, false, replica, policy);
        reply.onFailure(error);
    }

    @Override
    public void handleCompletion(QuorumErrorState errorState, ExecutionPolicy policy) {
        RPCHeader.ErrorResponse replyError = stage.context.handleDeviceError(file, version, errorState, replica, policy);
        reply.onFailure(replyError);
    }
}
