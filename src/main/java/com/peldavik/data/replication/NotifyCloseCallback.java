/*
 * Reports the completion of a local file close back to the client through the owning handler. A
 * write response from the close is sent as a file-size update. A null result sends an empty
 * default response. An error is forwarded as is. The stored task serves only to assert that
 * completion runs in its execution context.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.rpc.RpcContext;

class NotifyCloseCallback extends ResponseSink<OSDWriteResponse> {

    final NotifyCloseHandler owner;
    final Task               pendingRequest;
    final RpcContext       channel;
    final OpenFileRef        file;
    final BucketedTimer      context;

    NotifyCloseCallback(NotifyCloseHandler owner, Task pendingRequest, RpcContext channel, OpenFileRef file,
            BucketedTimer context) {
        this.owner = owner;
        this.pendingRequest = pendingRequest;
        this.channel = channel;
        this.file = file;
        this.context = context;
    }

    public void onWriteComplete(OSDWriteResponse result, ExecutionPolicy context) {
        assert pendingRequest.getContext() == context;
        // A null result still produces a reply, as the empty default response, so the client is
        // never left without an answer.
        owner.sendResponse(
                channel,
                (result == null) ? STORAGESERVICE.StorageServiceResponse.getDefaultInstance() : STORAGESERVICE.StorageServiceResponse
                        .newBuilder().setFileSizeUpdate(result).build(), null, file, this.context);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy context) {
        owner.sendError(channel, error, file, this.context);
    }

    @Override
    public void deliver(OSDWriteResponse message, ExecutionPolicy context) {
        onWriteComplete(message, context);
    }
}
