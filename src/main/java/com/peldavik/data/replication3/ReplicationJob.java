/*
 * Base run logic for queued replication jobs that need no primary check. After confirming the
 * device is available, it performs the subclass operation. Any throwable is logged with the file
 * and device ids, reported as a replica error for the file and delivered to the callback as an
 * internal error response.
 */
package com.peldavik.data.replication3;

import com.peldavik.proto.RPC;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

abstract class ReplicationJob extends ReplicationOperation {
    final ReplicationBase handler3;

    ReplicationJob(ReplicationBase service, ReplicatedFile file, Task request, Callback callback) {
        super(file, request, callback);
        this.handler3 = service;
    }

    abstract void performOperation();

    @Override
    public void run() {
        // The job must run on the device that holds the file; this is checked only when assertions
        // are enabled.
        assert this.handler3.context.getDevice().getConfig().getDeviceId() == this.file.getDeviceId();
        if (!this.handler3.context.getDevice().rejectIfUnavailable(getCallback())) {
            try {
                performOperation();
            } catch (Throwable exc) {
                Logging.logError(Logging.LEVEL_ERROR, this, exc, "Replication operation failed due to exception (f:%s d:%s)", this.file.getFileId(), this.file.getDeviceId());
                RPC.RPCHeader.ErrorResponse error = ErrorResponses.fromInternalError(exc);
                this.handler3.context.reportReplicaError(this.file, -1L, error, false, getHandler(), getContext());
                getCallback().onFailure(error);
            }
        }
    }
}
