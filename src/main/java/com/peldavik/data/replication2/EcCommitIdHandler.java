package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;
import java.util.List;

/**
 * Result of a backup EC commit id update. An update refused because the local truncate log is
 * outdated (a RETRY error) loads the truncate log from the other replicas and is issued again
 * with it, see {@link EcCommitIdCallback}; the replica accepts no other work meanwhile.
 */
class EcCommitIdHandler extends ResponseSink {
    final BackupHandler handler;
    final ReplicationFileRef fileRef;
    final ResponseSink responseSink;
    final long objectNumber;
    final long objectVersion;
    final long commitId;
    final long flags;
    final long lastVersion;
    final Task task;

    EcCommitIdHandler(BackupHandler handler, ReplicationFileRef fileRef, ResponseSink responseSink,
            long objectNumber, long objectVersion, long commitId, long flags, long lastVersion, Task task) {
        this.handler = handler;
        this.fileRef = fileRef;
        this.responseSink = responseSink;
        this.objectNumber = objectNumber;
        this.objectVersion = objectVersion;
        this.commitId = commitId;
        this.flags = flags;
        this.lastVersion = lastVersion;
        this.task = task;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        responseSink.submit(result, policy);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
        // Only RETRY starts the truncate log reload. Every other error goes to the caller
        // unchanged.
        if (err.getErrorType() != RPC.ErrorType.RETRY) {
            responseSink.submitError(err, policy);
            return;
        }
        // The peer list is read once and used for both the check and the send.
        List peers = fileRef.getFile().getPeers();
        // No reload is possible here. A null list fails with replicaDeletedError, an empty one
        // with noReplicaAccessibleError.
        if (peers == null || peers.isEmpty()) {
            responseSink.submitError(peers == null ? BackupHandler.replicaDeletedError
                    : BackupHandler.noReplicaAccessibleError, policy);
            return;
        }
        // Set before the send, so the replica refuses other work from the moment the reload
        // starts. It is not cleared in this class.
        handler.replayInProgress = true;
        handler.logReplayer.sendToReplicasWithCallback(fileRef.getFile(), peers, objectNumber,
                new EcCommitIdCallback(this), task.withContext(policy));
    }
}
