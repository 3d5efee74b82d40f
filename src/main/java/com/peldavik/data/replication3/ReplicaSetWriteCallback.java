/*
 * Turns a failed quorum round for a replica-set write into one error. handleCompletion gives the
 * file, the stored replica set version and the replica operations to the stage context's
 * handleDeviceError. It then submits that error through the DelegatingHandler delegate built from
 * the fence and callback.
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

class ReplicaSetWriteCallback extends DelegatingHandler {

    final ReplicatedFile file;
    /**
     * Fixed at construction; the error is mapped against this version, not one read on completion.
     */
    final long replicaSetVersion;
    final ReplicaOperations ops;
    final ReplicatedRequests requests;

    ReplicaSetWriteCallback(ReplicatedRequests requests, ReplicationFileRef fence, Callback callback,
                            ReplicatedFile fileCommand, long replicaSetVersion, ReplicaOperations ops) {
        super(fence, callback);
        this.requests = requests;
        this.file = fileCommand;
        this.replicaSetVersion = replicaSetVersion;
        this.ops = ops;
    }

    @Override
    public void handleCompletion(QuorumErrorState errorState, ExecutionPolicy policy) {
        final ErrorResponse errorResponse = requests.context.handleDeviceError(file, replicaSetVersion, errorState, ops, 
                                                                               policy);

        getDelegate().submitError(errorResponse, policy);
    }
}
