/*
 * Answers a remove-volume-replica RPC over the stored RpcContext. Success sends an empty default
 * RemoveVolumeReplicaResponse, and failure forwards the ErrorResponse unchanged.
 */
package com.peldavik.metadata;

import com.peldavik.proto.MRCREPLICATION;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MRCREPLICATION.RemoveVolumeReplicaResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.RpcContext;

/** Callback that marshalls the response to the RPC client
 */
class RemoveVolumeReplicaCallback extends Callback {

    final RpcContext rpcCaller;
    final VolumeReplicaServiceImpl handler;

    RemoveVolumeReplicaCallback(VolumeReplicaServiceImpl handler,
            RpcContext rpcCaller) {
        super();
        this.handler = handler;
        this.rpcCaller = rpcCaller;
    }

    public void reply(Void r) {
        try {
            rpcCaller.sendResponse(
                    MRCREPLICATION.RemoveVolumeReplicaResponse.getDefaultInstance(),
                    null);
        } catch (Throwable t) {
            // A send failure on the success path is logged at warning level and swallowed, so
            // exceptions from sendResponse do not reach the caller of handle.
            Logging.logError(Logging.LEVEL_WARN, this, t);
        }
    }

    public void replyError(RPC.RPCHeader.ErrorResponse errorResponse) {
        rpcCaller.sendErrorResponse(errorResponse);
    }

    @Override
    public void handle(Object result) {
        // Only null can be cast to Void, so any non-null result throws ClassCastException before a
        // reply is sent.
        reply((Void) result);
    }

    @Override
    public void onError(Object error) {
        // error must be an RPCHeader.ErrorResponse; sendErrorResponse is not wrapped, so its
        // exceptions do propagate.
        replyError((RPC.RPCHeader.ErrorResponse) error);
    }

}
