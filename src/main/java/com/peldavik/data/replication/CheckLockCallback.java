/*
 * Turns the outcome of an asynchronous lock check into an RPC reply for the handler that started
 * it. On success the returned lock is converted to its protobuf form and wrapped in a storage
 * service response. On error the error response is passed through unchanged. Both paths hand back
 * the same RPC context, file handle and timer captured at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.filelock.FileLock2;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.rpc.RpcContext;

class CheckLockCallback extends Callback<FileLock2, RPC.RPCHeader.ErrorResponse> {
    final RpcContext rpcContext;
    final OpenFileRef fileHandle;
    final BucketedTimer timer;
    final CheckLockHandler owner;

    CheckLockCallback(CheckLockHandler owner, RpcContext rpcContext, OpenFileRef fileHandle, BucketedTimer timer) {
        this.owner = owner;
        this.rpcContext = rpcContext;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    @Override
    public void handle(FileLock2 lock) {
        STORAGESERVICE.StorageServiceResponse response = STORAGESERVICE.StorageServiceResponse.newBuilder().
                setCheckLockResponse(STORAGESERVICE.CheckLockResponse.newBuilder().
                        setLock(lock.toLockProto())).
                build();
        // The null argument means no data buffer is attached to the reply.
        owner.sendResponse(rpcContext, response, null, fileHandle, timer);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        owner.sendError(rpcContext, errorResponse, fileHandle, timer);
    }
}
