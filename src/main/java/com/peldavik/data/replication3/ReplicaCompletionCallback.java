/*
 * Void-result sink used at the end of a replica operation. For both success and error it tells the
 * caller, then triggers processing of pending replica operations for the file, and then releases
 * the replication ref it was given.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicaCompletionCallback extends ResponseSink<Void> {

    final ReplicatedRequests requests;
    final Callback callback;
    final ReplicatedFile file;
    final ReplicaOperations ops;
    /**
     * Owned by this sink once passed in. It is closed in finally on both paths, so a throwing
     * callback or processPendingOps does not keep it open.
     */
    final ReplicationFileRef fileRef;

    ReplicaCompletionCallback(ReplicatedRequests requests, 
            Callback callback, ReplicatedFile f, ReplicaOperations operations, ReplicationFileRef primaryRef) {
        this.requests = requests;
        this.callback = callback;
        this.file = f;
        this.ops = operations;
        this.fileRef = primaryRef;
    }

    @Override
    public void deliver(Void result, ExecutionPolicy policy) {
        try {
            // A success carries no value, so the caller receives null.
            callback.onSuccess(null);
            requests.context.processPendingOps(file, ops, policy);
        } finally {
            fileRef.close();
        }
    }

    @Override
    public void deliverError(ErrorResponse errorResponse, ExecutionPolicy policy){
        try {
            callback.onFailure(errorResponse);
            requests.context.processPendingOps(file, ops, policy);
        } finally {
            fileRef.close();
        }
    }
}
