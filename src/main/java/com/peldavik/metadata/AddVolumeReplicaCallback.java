/*
 * Turns the outcome of an add-volume-replica request into the RPC reply over the stored
 * RpcContext. handle sends an empty default AddVolumeReplicaResponse, and onError forwards the
 * ErrorResponse unchanged.
 */
package com.peldavik.metadata;

import com.peldavik.proto.MRCREPLICATION;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MRCREPLICATION.AddVolumeReplicaResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.RpcContext;

/** Callback that marshalls the response to the RPC client
 */
class AddVolumeReplicaCallback extends Callback {

    final RpcContext rpcCaller;
    final VolumeReplicaServiceImpl handler;

    AddVolumeReplicaCallback(VolumeReplicaServiceImpl handler,
            RpcContext rpcCaller) {
        super();
        this.handler = handler;
        this.rpcCaller = rpcCaller;
    }

    public void reply(Void r) {
        try {
            // The reply carries no data: it is always the default instance, whatever r holds.
            rpcCaller.sendResponse(
                    MRCREPLICATION.AddVolumeReplicaResponse.getDefaultInstance(),
                    null);
        } catch (Throwable t) {
            // A failure while sending the success reply is only logged at warning level, so it
            // does not reach the caller of handle; the error path has no such guard.
            Logging.logError(Logging.LEVEL_WARN, this, t);
        }
    }

    public void replyError(RPC.RPCHeader.ErrorResponse errorResponse) {
        rpcCaller.sendErrorResponse(errorResponse);
    }

    @Override
    public void handle(Object result) {
        // Only null survives a cast to Void, so any non-null result throws ClassCastException
        // before a reply is sent.
        reply((Void) result);
    }

    @Override
    public void onError(Object error) {
        // Precondition: error is an RPCHeader.ErrorResponse, otherwise the cast throws.
        replyError((RPC.RPCHeader.ErrorResponse) error);
    }

}
