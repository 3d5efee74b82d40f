/*
 * Quorum-completion handler that holds what the stage context needs to turn a failed quorum round
 * into one error response: the file, a replica set version and the replica operations. The fence
 * and callback go to DelegatingHandler, and the mapped error is submitted through its delegate.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication2.DelegatingHandler;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicaBackupCallback extends DelegatingHandler {
    final ReplicatedFile file;
    /**
     * Supplied by the creator and passed unchanged to handleDeviceError; it is not read again when
     * the round completes.
     */
    final long replicaSetVersion;
    final ReplicaOperations ops;
    final ReplicatedRequests requests;

    ReplicaBackupCallback(ReplicatedRequests requests, ReplicationFileRef fence,
                          Callback callback, ReplicatedFile fileCommand,
                          long replicaSetVersion, ReplicaOperations ops) {
        super(fence, callback);
        this.requests = requests;
        this.file = fileCommand;
        this.replicaSetVersion = replicaSetVersion;
        this.ops = ops;
    }

    @Override
    public void handleCompletion(QuorumErrorState errorState,
                                    ExecutionPolicy policy) {
        final ErrorResponse errorResponse = requests.context.handleDeviceError(
            file, replicaSetVersion, errorState, ops, policy);

        getDelegate().submitError(errorResponse, policy);
    }
}
