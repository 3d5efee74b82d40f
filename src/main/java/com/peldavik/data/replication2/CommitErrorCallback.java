package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * Result of a backup's EC commit id update after its truncate log was loaded: a local error on
 * the object is handled (a version mismatch reloads the object) before it goes to the caller.
 */
class CommitErrorCallback extends ResponseSink {
    final BackupHandler owner;
    final ReplicatedFile file;
    final ResponseSink responseSink;
    final long objectNumber;
    final long commitId;

    CommitErrorCallback(BackupHandler owner, ReplicatedFile file, ResponseSink responseSink, long objectNumber,
            long commitId) {
        this.owner = owner;
        this.file = file;
        this.responseSink = responseSink;
        this.objectNumber = objectNumber;
        this.commitId = commitId;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        // Results go to the caller unchanged.
        responseSink.submit(result, policy);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
        // The owner handles the error for this object and commit id before the caller gets it. The
        // same error is then passed on.
        owner.handleReplicaError(file, objectNumber, commitId, err);
        responseSink.submitError(err, policy);
    }
}
