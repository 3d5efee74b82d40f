/*
 * Maps a failed quorum round for a forwarded replica request into one error. handleCompletion
 * passes the file, the stored replica set version and the replica operations to the stage
 * context's handleDeviceError. It then submits the result through the DelegatingHandler delegate
 * built from the fence and callback.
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

class ReplicaForwardCallback extends DelegatingHandler {

    final ReplicatedFile file;
    /**
     * Taken from the constructor and not read again on completion, so the error is reported
     * against this version even if the set has changed since.
     */
    final long replicaSetVersion;
    final ReplicaOperations ops;
    final ReplicatedRequests requests;

    ReplicaForwardCallback(ReplicatedRequests requests, ReplicationFileRef fence, final Callback callback,
                           final ReplicatedFile fileCommand, long replicaSetVersion, final ReplicaOperations ops) {
        super(fence, callback);
        this.requests = requests;
        this.file = fileCommand;
        this.replicaSetVersion = replicaSetVersion;
        this.ops = ops;
    }

    @Override
    public void handleCompletion(QuorumErrorState errorState, ExecutionPolicy policy) {
        final ErrorResponse errorResponse = requests.context.handleDeviceError(file, replicaSetVersion, errorState, 
                                                                              ops, policy);

        getDelegate().submitError(errorResponse, policy);
    }
}
