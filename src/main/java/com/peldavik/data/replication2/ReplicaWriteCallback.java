/*
 * Handles the result of a backup write. Success stops the timer and forwards the result to
 * responseSink. Any error that is not RETRY, or a RETRY when the file has no peers, also stops the
 * timer and fails the sink. A RETRY with peers sets the handler's replayInProgress flag and asks
 * the log replayer to query the peers for this object's number. The reply goes to a
 * TruncateLogReplayCallback that is given this callback and its saved fields.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;

import java.util.List;

/**
 * Result of a backup write. A write refused because the local truncate log is outdated (a RETRY
 * error) loads the truncate log from the other replicas and is issued again with it, see
 * {@link TruncateLogReplayCallback}; the replica accepts no other work meanwhile.
 */
class ReplicaWriteCallback extends ResponseSink {
    final BackupHandler handler;
    final ReplicationFileRef fileRef;
    final ResponseSink responseSink;
    final BucketedTimer timer;
    final ObjectWrite object;
    final long commitId;
    /**
     * Apart from object, these saved write arguments are not read by this class; they are kept
     * only for the retry after the truncate log loads.
     */
    final boolean isCreate, isAppend, isInline, isDelete;
    final long lastVersion;
    final ReusableBuffer data;
    final EcCommitOptions commitOptions;
    final int resetIndex;
    final long firstVersion;
    final Task task;

    ReplicaWriteCallback(BackupHandler handler, ReplicationFileRef fileRef, ResponseSink responseSink,
            BucketedTimer timer, ObjectWrite object, long commitId, boolean isCreate, boolean isAppend,
            boolean isInline, boolean isDelete, long lastVersion, ReusableBuffer data,
            EcCommitOptions commitOptions, int resetIndex, long firstVersion, Task task) {
        this.handler = handler;
        this.fileRef = fileRef;
        this.responseSink = responseSink;
        this.timer = timer;
        this.object = object;
        this.commitId = commitId;
        this.isCreate = isCreate;
        this.isAppend = isAppend;
        this.isInline = isInline;
        this.isDelete = isDelete;
        this.lastVersion = lastVersion;
        this.data = data;
        this.commitOptions = commitOptions;
        this.resetIndex = resetIndex;
        this.firstVersion = firstVersion;
        this.task = task;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        timer.stop();
        responseSink.submit(result, policy);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
        // Every error type except RETRY ends the write here.
        if (err.getErrorType() != RPC.ErrorType.RETRY) {
            timer.stop();
            responseSink.submitError(err, policy);
            return;
        }
        List peers = fileRef.getFile().getPeers();
        // A null peer list fails with replicaDeletedError, and an empty list fails with
        // noReplicaAccessibleError.
        if (peers == null || peers.isEmpty()) {
            timer.stop();
            responseSink.submitError(peers == null ? BackupHandler.replicaDeletedError
                    : BackupHandler.noReplicaAccessibleError, policy);
            return;
        }
        // The flag is set before the replay request is sent. The timer is not stopped on this
        // path, so the measured time includes the replay.
        handler.replayInProgress = true;
        handler.logReplayer.sendToReplicasWithCallback(fileRef.getFile(), peers, object.getObjectNumber(),
                new TruncateLogReplayCallback(this), task.withContext(policy));
    }
}
