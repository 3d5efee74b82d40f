/*
 * Relays the outcome of an asynchronous file-size lookup back to the client through the owning
 * handler. A success is packed into a storage-service response that carries the file-size update
 * and the size response. When a lock was held, that response also carries the lock's lease as a
 * set-lock response. An error is forwarded unchanged. Both paths pass along the same channel, file
 * reference and timer.
 */
package com.peldavik.data.replication;

import com.peldavik.data.filelock.SetLock;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.metadata.FileSizeResponseBuilder;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.rpc.RpcContext;

class GetFileSizeResponder extends Callback<FileSizeResponseBuilder, ErrorResponse> {

    final GetFileSizeHandler   owner;
    final SetLock              lock;
    final RpcContext         channel;
    final OpenFileRef          file;
    final BucketedTimer        context;

    GetFileSizeResponder(GetFileSizeHandler owner, SetLock lock, RpcContext channel, OpenFileRef file,
            BucketedTimer context) {
        this.owner = owner;
        this.lock = lock;
        this.channel = channel;
        this.file = file;
        this.context = context;
    }

    public void sendFileSizeResponse(FileSizeResponseBuilder message) {
        STORAGESERVICE.StorageServiceResponse.Builder payload = STORAGESERVICE.StorageServiceResponse.newBuilder()
                .setFileSizeUpdate(message.writeResponse).setGetFileSizeResponse(message.buildFileSizeResponse());
        // With no lock, the response carries only the two size fields.
        if (lock != null) {
            payload.setSetLockResponse(lock.getLease().toSetLockResponse());
        }
        // The null argument sends no bulk data with the reply; reads pass their buffer list in
        // this position.
        owner.sendResponse(channel, payload.build(), null, file, context);
    }

    public void sendError(ErrorResponse message) {
        owner.sendError(channel, message, file, context);
    }

    /**
     * The callback entry points only delegate, so the named send methods can also be called
     * directly with the same effect.
     */
    @Override
    public void handle(FileSizeResponseBuilder message) {
        sendFileSizeResponse(message);
    }

    @Override
    public void onError(ErrorResponse message) {
        sendError(message);
    }

}
