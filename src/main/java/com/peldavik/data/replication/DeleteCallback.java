/*
 * Completes a forwarded open started by DeleteOperation. Success yields an empty default response
 * and failure forwards the error. Either way, the captured context, handle and timer go back to
 * the owner.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.rpc.RpcContext;

class DeleteCallback extends Callback<Boolean, RPC.RPCHeader.ErrorResponse>
{
    final RpcContext rpcContext;
    final OpenFileRef fileHandle;
    final BucketedTimer timer;
    final DeleteOperation owner;

    DeleteCallback(DeleteOperation owner, RpcContext rpcContext, OpenFileRef fileHandle, BucketedTimer timer) {
        this.owner = owner;
        this.rpcContext = rpcContext;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    @Override
    public void handle(Boolean result)
    {
        // The Boolean result is ignored, so every successful completion produces the same empty
        // reply with no data buffer.
        owner.sendResponse(rpcContext,
                STORAGESERVICE.StorageServiceResponse.getDefaultInstance(),
                null,
                fileHandle,
                timer);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        owner.sendError(rpcContext, errorResponse, fileHandle, timer);
    }
}
