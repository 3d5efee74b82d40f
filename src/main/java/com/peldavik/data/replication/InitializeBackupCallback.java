/*
 * Reports the end of a backup initialization to its handler. Success sends an empty
 * InitializeBackupResponse with no data buffer, and an error response goes to the handler's fail
 * path. The Void result carries nothing, so the reply never depends on it; the context, handle and
 * timer are those captured at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.RpcContext;

class InitializeBackupCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse>
{
    final RpcContext rpcContext;
    final OpenFileRef fileHandle;
    final BucketedTimer timer;
    final InitializeBackupHandler owner;

    InitializeBackupCallback(InitializeBackupHandler owner, RpcContext rpcContext, OpenFileRef fileHandle, BucketedTimer timer) {
        this.owner = owner;
        this.rpcContext = rpcContext;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    @Override
    public void handle(Void result) {
        owner.complete(rpcContext, STORAGESERVICEREPLICATION.InitializeBackupResponse.getDefaultInstance(), null, fileHandle, timer);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        owner.fail(rpcContext, errorResponse, fileHandle, timer);
    }
}
