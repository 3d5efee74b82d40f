/*
 * Base run logic for replication jobs that must execute on the primary replica. A run first checks
 * that the device is available and that the file reports no primary error for the current handler.
 * It then either performs the subclass operation or, when a lock is pending, applies that lock
 * first and lets PrimaryLockCallback queue the job again, so the operation itself runs on the
 * second pass. Any throwable is logged, reported as a replica error for the file and delivered to
 * the callback as an internal error response.
 */
package com.peldavik.data.replication3;

import com.peldavik.proto.RPC;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.SetLock;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

abstract class PrimaryReplicationJob extends ReplicationOperation {
    /**
     * Lock to apply before the operation; null when none is pending, which is what the shorter
     * constructor sets.
     */
    private SetLock pendingLock;
    final ReplicationBase handler2;

    PrimaryReplicationJob(ReplicationBase service, ReplicatedFile file, Task request, Callback callback) {
        this(service, file, (SetLock) null, request, callback);
    }

    PrimaryReplicationJob(ReplicationBase service, ReplicatedFile file, SetLock lock, Task request, Callback callback) {
        super(file, request, callback);
        this.handler2 = service;
        this.pendingLock = lock;
    }

    abstract void performOperation();

    @Override
    public void run() {
        assert this.handler2.context.getDevice().getConfig().getDeviceId() == this.file.getDeviceId();
        // When the device rejects the job, run does nothing further.
        if (!this.handler2.context.getDevice().rejectIfUnavailable(getCallback())) {
            try {
                ReplicaOperations handler = getHandler();
                RPC.RPCHeader.ErrorResponse error = this.handler2.getPrimaryError(this.file, handler);
                if (error != null) {
                    getCallback().onFailure(error);
                    return;
                }
                ExecutionContext.logTraced("ReplSt:Primary:execute");
                if (this.pendingLock == null) {
                    performOperation();
                } else {
                    // The pending lock is applied only once; the operation is replicated again afterwards.
                    SetLock lock = this.pendingLock;
                    // Cleared before runPrimary is called, so the requeued run takes the
                    // performOperation branch instead of applying the lock a second time.
                    this.pendingLock = null;
                    this.handler2.runPrimary(lock, handler, this.file, new PrimaryLockCallback(this), this);
                }
            } catch (Throwable e) {
                Logging.logError(Logging.LEVEL_ERROR, this, e, "Primary replication operation failed due to exception (f:%s d:%s)",
                        this.file.getFileId(), this.file.getDeviceId());
                RPC.RPCHeader.ErrorResponse eResp = ErrorResponses.fromInternalError(e);
                // The replica error is reported for the file before the callback is failed with
                // the same response.
                this.handler2.context.reportReplicaError(this.file, -1L, eResp, false, getHandler(), getContext());
                getCallback().onFailure(eResp);
            }
        }
    }
}
