/*
 * Maps the result of freezing a file on the device to the backup freeze RPC reply: success calls
 * the handler's complete with an empty default BackupFreezeFileResponse, and an error response is
 * forwarded unchanged to its fail, both using the RPC context, open file and timer captured at
 * construction.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupFreezeFileResponse;
import com.peldavik.rpc.RpcContext;

class BackupFreezeCallback extends Callback<OSDWriteResponse, ErrorResponse> {

    final RpcContext rpc;
    final OpenFileRef file;
    final BucketedTimer timer;
    final BackupFreezeHandler handler;

    BackupFreezeCallback(BackupFreezeHandler handler,
                         RpcContext rpc, OpenFileRef file, BucketedTimer timer) {
        this.handler = handler;
        this.rpc = rpc;
        this.file = file;
        this.timer = timer;
    }

    @Override
    public void handle(OSDWriteResponse response) {
        handler.complete(rpc,
                BackupFreezeFileResponse.getDefaultInstance(),
                null,
                file,
                timer);
    }

    @Override
    public void onError(ErrorResponse response) {
        handler.fail(rpc, response, file, timer);
    }
}
