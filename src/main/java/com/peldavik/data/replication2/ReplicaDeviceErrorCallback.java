/*
 * Handles an RPC error for a replicated file by reporting it to the replication stage as a replica
 * error, together with the replica's operations handler, for deferred execution.
 */
package com.peldavik.data.replication2;

import com.peldavik.proto.RPC;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.AbstractCallback;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicaDeviceErrorCallback extends AbstractCallback<RPC.RPCHeader.ErrorResponse> {

    /**
     * Read once from ReplicationStage's assertion status, so the check in onError is active only
     * when assertions are enabled for that class.
     */
    private static final boolean assertionsOff = !ReplicationStage.class.desiredAssertionStatus();

    final ReplicationStage service;
    final ReplicationFileRef replicaInfo;

    ReplicaDeviceErrorCallback(ReplicationStage service, ReplicationFileRef finfo) {
        super();
        this.service = service;
        this.replicaInfo = finfo;
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        // With assertions on, the only errors allowed here are expired or cancelled requests and
        // DEVICE_NOT_AVAILABLE; any other error fails fast with an AssertionError.
        if (!assertionsOff && !AbstractRpcTask.isExpiredOrCancelled(errorResponse)
                && errorResponse.getErrorType() != RPC.ErrorType.DEVICE_NOT_AVAILABLE) {
            throw new AssertionError("unexpected error " + errorResponse);
        }
        ReplicatedFile replica = replicaInfo.getFile();
        service.reportReplicaError(replica, -1, errorResponse, false,
                replica.getOperationsHandler(), ExecutionPolicy.deferred());
    }
}
