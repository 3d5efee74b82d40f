/*
 * Reports the end of a file lock list update to SetFileLockListOperation. Success sends an empty
 * SetFileLockListResponse without a data buffer, and an error response goes to fail. Either call
 * finishes the request in ReplicationOperation, releasing the captured file handle, in-flight
 * count and timer.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.RpcContext;

class SetFileLockListCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse>
{
    final RpcContext rpcContext;
    final OpenFileRef fileHandle;
    final BucketedTimer timer;
    final SetFileLockListOperation owner;

    SetFileLockListCallback(SetFileLockListOperation owner, RpcContext rpcContext, OpenFileRef fileHandle, BucketedTimer timer) {
        this.owner = owner;
        this.rpcContext = rpcContext;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    @Override
    public void handle(Void result) {
        owner.complete(rpcContext, STORAGESERVICEREPLICATION.SetFileLockListResponse.getDefaultInstance(), null, fileHandle, timer);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        owner.fail(rpcContext, errorResponse, fileHandle, timer);
    }
}
