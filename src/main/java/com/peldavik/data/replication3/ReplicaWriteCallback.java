/*
 * Error mapping for primary writes issued by ReplicatedWriteHandler.writeLocally. When the quorum
 * round fails, handleCompletion asks the write handler's stage context to map the file, replica
 * set version and replica operations into one error, and submits it through the DelegatingHandler
 * delegate.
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

class ReplicaWriteCallback extends DelegatingHandler {

    final ReplicatedFile file;
    /**
     * Read from the write ref's file in writeLocally just before writeObject, so the error refers
     * to the set the write started under.
     */
    final long replicaSetVersion;
    final ReplicaOperations ops;
    final ReplicatedWriteHandler handler;

    ReplicaWriteCallback(ReplicatedWriteHandler handler, ReplicationFileRef fence, Callback callback,
                         ReplicatedFile fileCommand, long replicaSetVersion, ReplicaOperations ops) {
        super(fence, callback);
        this.handler = handler;
        this.file = fileCommand;
        this.replicaSetVersion = replicaSetVersion;
        this.ops = ops;
    }

    @Override
    public void handleCompletion(QuorumErrorState errorState, ExecutionPolicy policy) {
        final ErrorResponse errorResponse = handler.context.handleDeviceError(file, replicaSetVersion, errorState, ops,
                                                                              policy);

        getDelegate().submitError(errorResponse, policy);
    }
}
