/*
 * Runs a subclass's performOperation only after three gates in run. The job's file must belong to
 * this device, which is asserted. The device must not reject the callback as unavailable.
 * ReplicationBase.getBackupError must return null for the job's handler. Any throwable from these
 * steps or the operation is logged, turned into an internal-error response, reported as a replica
 * error with lock id -1, and sent to the callback.
 */
package com.peldavik.data.replication3;

import com.peldavik.proto.RPC;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

/**
 * Base for jobs that may only run while this replica can act as a backup.
 */
abstract class BackupReplicationJob extends ReplicationOperation {
    /**
     * Service whose context supplies the device and receives the replica error report.
     */
    final ReplicationBase handler4;

    BackupReplicationJob(ReplicationBase service, ReplicatedFile file, Task request, Callback callback) {
        super(file, request, callback);
        this.handler4 = service;
    }

    abstract void performOperation();

    @Override
    public void run() {
        assert this.handler4.context.getDevice().getConfig().getDeviceId() == this.file.getDeviceId();
        // When rejectIfUnavailable returns true, the job ends here without running the operation.
        if (!this.handler4.context.getDevice().rejectIfUnavailable(getCallback())) {
            try {
                // A non-null backup error fails the callback without running the operation.
                RPC.RPCHeader.ErrorResponse error = ReplicationBase.getBackupError(getHandler());
                if (error != null) {
                    getCallback().onFailure(error);
                    return;
                }
                ExecutionContext.logTraced("ReplSt:Backup:execute");
                performOperation();
            } catch (Throwable exc) {
                Logging.logError(Logging.LEVEL_ERROR, this, exc, "Backup replication operation failed due to exception (f:%s d:%s)", this.file.getFileId(), this.file.getDeviceId());
                RPC.RPCHeader.ErrorResponse error = ErrorResponses.fromInternalError(exc);
                this.handler4.context.reportReplicaError(this.file, -1L, error, false, getHandler(), getContext());
                getCallback().onFailure(error);
            }
        }
    }
}
