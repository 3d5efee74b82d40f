/*
 * Final step of VersionCheckCallback. It waits for the backups to take the lock list and then
 * answers the client through the owner's callback, with the owner's file, operations and context
 * used for error mapping.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.replication2.CompletionHandler;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class VersionWriteCallback extends CompletionHandler<Void> {
    final VersionCheckCallback owner;
    /**
     * Result of the version check. It is returned to the client on success in place of this step's
     * Void result.
     */
    final Object value;
    final long replicaSetVersion;

    VersionWriteCallback(VersionCheckCallback owner, Object value,
                                     long replicaSetVersion) {
        this.owner = owner;
        this.value = value;
        this.replicaSetVersion = replicaSetVersion;
    }

    @Override
    public void deliver(Void result, ExecutionPolicy policy) {
        owner.clientCallback.onSuccess(value);
    }

    @Override
    public void deliverError(ErrorResponse errorResponse,
                                ExecutionPolicy policy) {
        // The error is reported to the stage context first and then passed to the client
        // unchanged.
        owner.requests.context.reportReplicaError(owner.fileCommand, replicaSetVersion,
            errorResponse, false, owner.ops, policy);
        // forward the actual error from the backup to the client
        owner.clientCallback.onFailure(errorResponse);
    }

    @Override
    public void handleCompletion(QuorumErrorState errorState,
                                    ExecutionPolicy policy) {
        // Uses the replica set version captured before the lock list was sent.
        final ErrorResponse errorResponse = owner.requests
            .context.handleDeviceError(owner.fileCommand, replicaSetVersion,
            errorState, owner.ops, policy);
        owner.clientCallback.onFailure(errorResponse);
    }

}
