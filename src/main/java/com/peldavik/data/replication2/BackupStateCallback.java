/*
 * Turns the outcome of a backup's replica state push into one completion on the response sink. A
 * ReplicaResults outcome becomes an error, and any other outcome completes the sink with null. A
 * delivered error passes through unchanged. The constructor's other arguments are only kept as
 * fields.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

/**
 * Completes a backup's replica state push to the other replicas: the first replica that took the
 * state completes it; when all failed, the collected errors fail it.
 */
class BackupStateCallback extends AbstractCallback {
    final BackupHandler owner;
    final ReplicationFileRef fileRef;
    final ResponseSink handler;
    final long replicaSetVersion;
    final STORAGESERVICEREPLICATION.ReplicaState newState;
    final Task task;

    BackupStateCallback(BackupHandler owner, ReplicationFileRef fileRef, ResponseSink handler,
            long replicaSetVersion, STORAGESERVICEREPLICATION.ReplicaState newState, Task task) {
        this.owner = owner;
        this.fileRef = fileRef;
        this.handler = handler;
        this.replicaSetVersion = replicaSetVersion;
        this.newState = newState;
        this.task = task;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        // Only a ReplicaResults outcome carries per-replica errors; anything else counts as
        // success, and the value itself is dropped.
        if (result instanceof ReplicaResults) {
            handleResult((ReplicaResults) result, policy);
        } else {
            handler.submit(null, policy);
        }
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        handler.submitError(error, policy);
    }

    @Override
    public void handleResult(ReplicaResults results, ExecutionPolicy policy) {
        // Of all collected errors, only the one that arrived first reaches the caller, since
        // ReplicaResults keeps arrival order.
        handler.submitError(results.first(), policy);
    }
}
