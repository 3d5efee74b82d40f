/*
 * Filters a backup read result by object version before handing it to a callback. deliver passes
 * the chunk on when its version is at least minObjectVersion, otherwise it frees the chunk and
 * reports an OBJECT_VERSION_MISMATCH error. deliverError forwards the error unchanged. Both
 * methods close the replica reference in a finally block, so it is closed even if the handler
 * throws.
 */
package com.peldavik.data.replication4;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.rpc.ErrorResponses;

class BackupReadCallback extends ResponseSink<ChunkBuffer> {
    final BackupServiceProxy owner;
    final long minObjectVersion;
    final Callback responseHandler;
    final ReplicationFileRef replicaReference;

    BackupReadCallback(
            BackupServiceProxy owner, 
            long minObjectVersion,
            Callback responseHandler,
            ReplicationFileRef replicaReference) {
        this.owner = owner;
        this.minObjectVersion = minObjectVersion;
        this.responseHandler = responseHandler;
        this.replicaReference = replicaReference;
    }

    @Override
    public void deliver(ChunkBuffer data, ExecutionPolicy policy) {
        try {
            // Equal versions pass: with minObjectVersion 5, a chunk at version 5 succeeds and one
            // at version 4 fails.
            if (data.getObjectVersion() >= minObjectVersion) {
                responseHandler.onSuccess(data);
            } else {
                // The chunk is freed here because on this path it is never handed to the handler.
                data.free();
                responseHandler.onFailure(ErrorResponses.getErrorResponse(
                        RPC.ErrorType.OBJECT_VERSION_MISMATCH,
                        "Requested object version not available locally (u:%s v_min:%d v_local:%d)",
                        owner.device.getConfig(),
                        minObjectVersion, data.getObjectVersion()));
            }
        } finally {
            replicaReference.close();
        }
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse errorResponse, ExecutionPolicy policy) {
        try {
            responseHandler.onFailure(errorResponse);
        } finally {
            replicaReference.close();
        }
    }
}
