/*
 * Converts the device's object-version list into a GetObjectVersionsResponse and sends it through
 * the owning handler. When the lookup fails, it forwards the ErrorResponse instead. Both paths
 * reply with the context, open file and timer captured at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.GetObjectVersionsResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.rpc.RpcContext;

import java.util.List;

/**
 * Puts the list of object versions into a GetObjectVersionsResponse.
 */
class GetObjectVersionsCallback extends Callback {
    final RpcContext rpc;
    final OpenFileRef file;
    final BucketedTimer timer;
    final GetObjectVersionsHandler owner;

    GetObjectVersionsCallback(
            GetObjectVersionsHandler owner,
            RpcContext rpc,
            OpenFileRef file,
            BucketedTimer timer) {
        this.owner = owner;
        this.rpc = rpc;
        this.file = file;
        this.timer = timer;
    }

    /**
     * Every element of the list is added in iteration order; an empty list yields a response with
     * no versions.
     */
    public void replyObjectVersions(List value) {
        owner.sendResponse(rpc,
                STORAGESERVICE.StorageServiceResponse.newBuilder()
                        .setGetObjectVersionsResponse(
                                STORAGESERVICE.GetObjectVersionsResponse.newBuilder()
                                        .addAllObjectVersion(value))
                        .build(),
                null, file, timer);
    }

    public void replyError(RPC.RPCHeader.ErrorResponse err) {
        owner.sendError(rpc, err, file, timer);
    }

    @Override
    public void handle(Object objectVersions) {
        // A value that is not a List throws ClassCastException before any reply is built.
        replyObjectVersions((List) objectVersions);
    }

    @Override
    public void onError(Object err) {
        // Failures must arrive as ErrorResponse; they are forwarded without change.
        replyError((RPC.RPCHeader.ErrorResponse) err);
    }
}
