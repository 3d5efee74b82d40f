/*
 * Sends the reply for a check-if-in-sync-for-replica-set-change request back over the stored
 * RpcContext. Success always answers with an empty default
 * CheckIfInSyncForReplicaSetChangeResponse, and failure forwards the given ErrorResponse
 * unchanged.
 */
package com.peldavik.metadata;

import com.peldavik.proto.MRCREPLICATION;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MRCREPLICATION.CheckIfInSyncForReplicaSetChangeResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.RpcContext;

/** Callback that marshalls the response to the RPC client
 */
class CheckInSyncCallback extends Callback {

    final RpcContext rpcCaller;
    final VolumeReplicaServiceImpl handler;

    CheckInSyncCallback(VolumeReplicaServiceImpl handler,
            RpcContext rpcCaller) {
        super();
        this.handler = handler;
        this.rpcCaller = rpcCaller;
    }

    public void reply(Void r) {
        try {
            rpcCaller.sendResponse(
                    MRCREPLICATION.CheckIfInSyncForReplicaSetChangeResponse.getDefaultInstance(),
                    null);
        } catch (Throwable t) {
            // Exceptions from sending the success reply are caught and logged at warning level
            // instead of propagating to whoever called handle.
            Logging.logError(Logging.LEVEL_WARN, this, t);
        }
    }

    public void replyError(RPC.RPCHeader.ErrorResponse errorResponse) {
        rpcCaller.sendErrorResponse(errorResponse);
    }

    @Override
    public void handle(Object result) {
        // Only null passes the cast to Void, so the result is expected to be null.
        reply((Void) result);
    }

    @Override
    public void onError(Object error) {
        // Precondition: error is an RPCHeader.ErrorResponse, otherwise the cast throws
        // ClassCastException.
        replyError((RPC.RPCHeader.ErrorResponse) error);
    }

}
