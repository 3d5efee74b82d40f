/*
 * Response sink for a replica write. It forwards the OSD write response or error to completion,
 * then asks the owner context to process pending operations for the file and replica, and closes
 * the lease on either path.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;

class WriteResponseCallback extends ResponseSink<GlobalTypes.OSDWriteResponse> {
    final Callback completion;
    final ReplicatedFile file;
    final ReplicaOperations replica;
    /**
     * The sink owns this ref, and closes it in the finally block of both deliver and deliverError.
     */
    final ReplicationFileRef lease;
    final ReplicatedTruncate owner;
    
    WriteResponseCallback(ReplicatedTruncate owner,
            Callback completion,
            ReplicatedFile file,
            ReplicaOperations replica, ReplicationFileRef lease) {
        this.owner = owner;
        this.completion = completion;
        this.file = file;
        this.replica = replica;
        this.lease = lease;
    }
    
    @Override
    public void deliver(GlobalTypes.OSDWriteResponse response,
            ExecutionPolicy policy) {
        // If completion throws, processPendingOps is skipped, but the finally block still closes
        // the lease.
        try {
            completion.onSuccess(response);
            owner.context.processPendingOps(file, replica, policy);
        } finally {
            lease.close();
        }
    }
    
    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        // Same order as on success: completion first, then pending operations, then the lease.
        try {
            completion.onFailure(error);
            owner.context.processPendingOps(file, replica, policy);
        } finally {
            lease.close();
        }
    }
}
