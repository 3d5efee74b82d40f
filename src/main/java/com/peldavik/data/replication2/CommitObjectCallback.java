/*
 * Retries an object commit after an earlier step finishes. On success, the same commit is started
 * again on the primary handler with the saved arguments. On error, the commit's handler fails with
 * that error.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.RPC;

/**
 * A commit of a locally missing object waits for the object to be fetched, then runs again.
 */
class CommitObjectCallback extends ResponseSink<Object> {

    final PrimaryReplicaHandler owner;
    final ReplicationFileRef fileRef;
    final CompletionHandler handler;
    final long objectId;
    final long versionNumber;
    final long objectVersion;
    final boolean forceCommit;
    final Task task;

    CommitObjectCallback(PrimaryReplicaHandler owner, ReplicationFileRef fileRef, CompletionHandler handler,
            long objectId, long versionNumber, long objectVersion, boolean forceCommit, Task task) {
        this.owner = owner;
        this.fileRef = fileRef;
        this.handler = handler;
        this.objectId = objectId;
        this.versionNumber = versionNumber;
        this.objectVersion = objectVersion;
        this.forceCommit = forceCommit;
        this.task = task;
    }

    @Override
    public void deliver(Object value, ExecutionPolicy policy) {
        // The delivered value is ignored. The retry reuses the saved arguments, handler and task,
        // so it reports to the original caller.
        owner.commitObject(fileRef, objectId, versionNumber, objectVersion, forceCommit, handler, task);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        // No retry follows an error; the caller just gets it.
        handler.submitError(error, policy);
    }
}
