/*
 * Adapts the untyped Callback to answer one AddReplica RPC through the caller's RPC context.
 * handle casts the result to a file storage descriptor and sends it wrapped in an
 * AddReplicaResponse. onError casts the error to an ErrorResponse and sends it as the error reply.
 * Either cast throws ClassCastException if a different type arrives.
 */
package com.peldavik.metadata;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcContext;

/**
 * Answers a AddReplica RPC of the management service with the result of the replica manager: the file's storage descriptor with the added device.
 */
class AddReplicaCallback extends Callback {

    final MetadataManagementServiceImpl managementService;
    final RpcContext rpcCaller;

    AddReplicaCallback(MetadataManagementServiceImpl managementService, RpcContext rpcCaller) {
        this.managementService = managementService;
        this.rpcCaller = rpcCaller;
    }

    public void reply(FILEDATAMODEL.FileStorageDescriptor result) {
        // Any throwable raised while building or sending the success reply is only logged as a
        // warning. replyError has no such catch, so failures while sending an error reply
        // propagate to its caller.
        try {
            rpcCaller.sendResponse(MRCMANAGEMENT.AddReplicaResponse.newBuilder().setFileStorageDescriptor(result).build(), null);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_WARN, this, t);
        }
    }

    public void replyError(RPC.RPCHeader.ErrorResponse errorResponse) {
        rpcCaller.sendErrorResponse(errorResponse);
    }

    @Override
    public void handle(Object result) {
        reply((FILEDATAMODEL.FileStorageDescriptor) result);
    }

    @Override
    public void onError(Object error) {
        replyError((RPC.RPCHeader.ErrorResponse) error);
    }
}
