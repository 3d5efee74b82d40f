/*
 * Ends a truncate log update for SetTruncateLogOperation. The write response returned on success
 * is not inspected, and an empty SetTruncateLogResponse is sent with no data buffer. Error
 * responses go to fail unchanged. Both paths return the file handle, in-flight count and timer
 * captured at construction to ReplicationOperation for release.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.RpcContext;

class SetTruncateLogCallback  extends Callback<GlobalTypes.OSDWriteResponse, RPC.RPCHeader.ErrorResponse>
{
    final RpcContext rpcContext;
    final OpenFileRef fileHandle;
    final BucketedTimer timer;
    final SetTruncateLogOperation owner;

    SetTruncateLogCallback(SetTruncateLogOperation owner, RpcContext rpcContext, OpenFileRef fileHandle, BucketedTimer timer) {
        this.owner = owner;
        this.rpcContext = rpcContext;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    @Override
    public void handle(GlobalTypes.OSDWriteResponse result) {
        owner.complete(rpcContext, STORAGESERVICEREPLICATION.SetTruncateLogResponse.getDefaultInstance(), null, fileHandle, timer);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        owner.fail(rpcContext, errorResponse, fileHandle, timer);
    }
}
