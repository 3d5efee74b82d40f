/*
 * Relays the result of updating one object's commit id. A success value is ignored and answered
 * with an empty UpdateEcObjectCommitIdResponse. A failure is sent as the ErrorResponse it carries.
 * The owning handler sends either reply with the context, open file and timer fixed in the
 * constructor.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.proto.STORAGESERVICE.UpdateEcObjectCommitIdResponse;
import com.peldavik.rpc.RpcContext;

/**
 * Replies with an empty UpdateEcObjectCommitIdResponse on success and passes errors on unchanged.
 */
class UpdateEcObjectCommitIdCallback
        extends Callback {
    /**
     * All four fields are final and set only in the constructor, so both reply paths use the same
     * values.
     */
    final RpcContext rpc;
    final OpenFileRef file;
    final BucketedTimer timer;
    final UpdateEcObjectCommitIdHandler owner;

    UpdateEcObjectCommitIdCallback(
            UpdateEcObjectCommitIdHandler owner,
            RpcContext rpc,
            OpenFileRef file,
            BucketedTimer timer) {
        this.owner = owner;
        this.rpc = rpc;
        this.file = file;
        this.timer = timer;
    }

    /**
     * The value is not read; the default instance of the response message is the whole body.
     */
    public void replySuccess(Void value) {
        owner.sendResponse(rpc,
                STORAGESERVICE.StorageServiceResponse.newBuilder()
                        .setUpdateEcObjectCommitIdResponse(STORAGESERVICE.UpdateEcObjectCommitIdResponse.getDefaultInstance())
                        .build(),
                null, file, timer);
    }

    public void replyError(RPC.RPCHeader.ErrorResponse err) {
        owner.sendError(rpc, err, file, timer);
    }

    @Override
    public void handle(Object unused) {
        // The success value is expected to be null; the cast only satisfies the reply signature.
        replySuccess((Void) unused);
    }

    @Override
    public void onError(Object err) {
        // A failure of any type other than ErrorResponse throws ClassCastException here.
        replyError((RPC.RPCHeader.ErrorResponse) err);
    }
}
