/*
 * Adapts the asynchronous freeze result to the RPC reply. handle casts the delivered value and
 * builds a response holding only the file size update. onError casts the failure to an
 * ErrorResponse and forwards it. Both paths reply through the owning handler with the context,
 * open file and timer captured at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.rpc.RpcContext;

/**
 * Wraps the frozen file size in the reply; errors are forwarded as they are.
 */
class FreezeCallback extends Callback {
    /**
     * All four fields are final and set once in the constructor, so both reply paths use the same
     * request context and open file.
     */
    final RpcContext rpc;
    final OpenFileRef file;
    final BucketedTimer timer;
    final FreezeHandler owner;

    FreezeCallback(
            FreezeHandler owner,
            RpcContext rpc,
            OpenFileRef file,
            BucketedTimer timer) {
        this.owner = owner;
        this.rpc = rpc;
        this.file = file;
        this.timer = timer;
    }

    /**
     * Unlike the commit callback, no unlock or lease part is added, because this callback holds no
     * lock state.
     */
    public void replyFileSizeUpdate(GlobalTypes.OSDWriteResponse value) {
        owner.sendResponse(rpc,
                STORAGESERVICE.StorageServiceResponse.newBuilder()
                        .setFileSizeUpdate(value)
                        .build(),
                null, file, timer);
    }

    public void replyError(RPC.RPCHeader.ErrorResponse err) {
        owner.sendError(rpc, err, file, timer);
    }

    @Override
    public void handle(Object value) {
        // The freeze is expected to deliver an OSDWriteResponse; any other type throws a
        // ClassCastException.
        replyFileSizeUpdate((GlobalTypes.OSDWriteResponse) value);
    }

    @Override
    public void onError(Object err) {
        // A failure value of any type other than ErrorResponse throws ClassCastException before a
        // reply is sent.
        replyError((RPC.RPCHeader.ErrorResponse) err);
    }
}
