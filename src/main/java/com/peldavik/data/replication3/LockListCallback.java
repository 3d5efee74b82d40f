/*
 * Completion sink for a local set or renew lock request on the primary. When the lock manager
 * delivers success, lockNext sends the file's replicated lock state to the backups and waits for a
 * quorum through a LockReplicationCallback2. An error goes straight to the completion sink, logged
 * first unless it is EAGAIN or a retryable type.
 */
package com.peldavik.data.replication3;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.SetLock;
import com.peldavik.data.replication2.PrimaryReplicaHandler;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;

import java.util.List;

class LockListCallback extends ResponseSink<Void> {

    final ReplicationBase stage;
    final ReplicatedFile file;
    final ResponseSink completion;
    final SetLock state;
    final ReplicaOperations replica;
    final Task request;

    LockListCallback(ReplicationBase stage, ReplicatedFile file, ResponseSink completion,
                     SetLock state, ReplicaOperations replica, Task request) {
        this.stage = stage;
        this.file = file;
        this.completion = completion;
        this.state = state;
        this.replica = replica;
        this.request = request;
    }

    @Override
    public void deliver(Void value, ExecutionPolicy policy) {
        lockNext(value, policy);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        // EAGAIN and the retryable error types count as expected contention, so only other
        // failures are logged at info level.
        if (error.getPosixErrno() != RPC.POSIXErrno.POSIX_ERROR_EAGAIN && !ReplicationBase.retryableErrors.contains(error.getErrorType())) {

            Logging.logMessage(Logging.LEVEL_INFO, this,
                               "%s lock request for file %s failed, because %s / %s; client will retry if needed",
                               state.isSetLock() ? "Renew" : "Set", file.getFileId(), error.getErrorType(), error.getErrorMessage());
        }
        completion.submitError(error, policy);

    }

    public void lockNext(Void value, ExecutionPolicy policy) {
        // The replica set version is captured before the send and handed to the reply callback
        // with it.
        long rsVersion = file.getReplicaSetVersion();
        List<DeviceTarget> backups = file.getPeers();
        // Null peers are treated as a deleted primary; an empty list means a single-replica set,
        // so the lock is already complete.
        if (backups == null) {
            completion.submitError(ReplicaOperations.primaryDeletedError, policy);
            return;
        } else if (backups.isEmpty()) {
            // success!
            completion.submit(null, policy);
            return;
        }

        // The primary is a member of the set, so one is added for it and one is subtracted from
        // the quorum to get the acknowledgements needed from backups; with two backups the set has
        // 3, and if quorumSize(3) is 2, one backup must answer.
        int replicaSetSize = backups.size() + 1;
        stage.context.getDeviceHealth()
        .sendFileLockList(file, file.getFileData().getReplicatedState(), backups,
                           PrimaryReplicaHandler.quorumSize(replicaSetSize) - 1,
                           new LockReplicationCallback2(this, rsVersion), request.withContext(policy));
    }
}
