/*
 * Turns the outcome of a replaceStripes call into the RPC reply: success sends an empty
 * ReplaceStripesResponse, and failure sends the error response it receives.
 */
package com.peldavik.metadata;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcContext;

/**
 * Answers a ReplaceStripes RPC of the management service with the result of the replica manager: the stripes moved to their new devices.
 */
class ReplaceStripesCallback extends Callback {

    final MetadataManagementServiceImpl managementService;
    final RpcContext rpcCaller;

    ReplaceStripesCallback(MetadataManagementServiceImpl managementService, RpcContext rpcCaller) {
        this.managementService = managementService;
        this.rpcCaller = rpcCaller;
    }

    public void reply(Object result) {
        try {
            // The result is not read, because the reply carries no data; send failures are logged,
            // not rethrown.
            rpcCaller.sendResponse(MRCMANAGEMENT.ReplaceStripesResponse.getDefaultInstance(), null);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_WARN, this, t);
        }
    }

    public void replyError(RPC.RPCHeader.ErrorResponse errorResponse) {
        rpcCaller.sendErrorResponse(errorResponse);
    }

    @Override
    public void handle(Object result) {
        reply(result);
    }

    @Override
    public void onError(Object error) {
        // Expects the RPC ErrorResponse that ReplicaManager callbacks receive on failure.
        replyError((RPC.RPCHeader.ErrorResponse) error);
    }
}
