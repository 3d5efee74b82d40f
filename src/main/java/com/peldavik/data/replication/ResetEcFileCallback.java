/*
 * Bridges the asynchronous reset of an erasure-coded file to the RPC reply. A success carries no
 * data, so handle ignores the value and sends the message's default instance. A failure is cast to
 * ErrorResponse and sent. Both go through the owning handler with the context, open file and timer
 * captured at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.ResetEcFileResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.rpc.RpcContext;

/**
 * Replies with an empty ResetEcFileResponse on success and passes any error straight on.
 */
class ResetEcFileCallback
        extends Callback {
    final RpcContext rpc;
    final OpenFileRef file;
    final BucketedTimer timer;
    final ResetEcFileHandler owner;

    ResetEcFileCallback(
            ResetEcFileHandler owner,
            RpcContext rpc,
            OpenFileRef file,
            BucketedTimer timer) {
        this.owner = owner;
        this.rpc = rpc;
        this.file = file;
        this.timer = timer;
    }

    /**
     * The value is never read; the shared default instance serves as the empty response body.
     */
    public void replySuccess(Void value) {
        owner.sendResponse(rpc,
                STORAGESERVICE.StorageServiceResponse.newBuilder()
                        .setResetEcFileResponse(STORAGESERVICE.ResetEcFileResponse.getDefaultInstance())
                        .build(),
                null, file, timer);
    }

    public void replyError(RPC.RPCHeader.ErrorResponse err) {
        owner.sendError(rpc, err, file, timer);
    }

    @Override
    public void handle(Object unused) {
        // The value is expected to be null (Void); it is cast only so the types match.
        replySuccess((Void) unused);
    }

    @Override
    public void onError(Object err) {
        // A failure of any type other than ErrorResponse throws ClassCastException before a reply
        // is sent.
        replyError((RPC.RPCHeader.ErrorResponse) err);
    }
}
