/*
 * Turns the outcome of an EC commit on the storage device into the reply for a backup commit RPC:
 * success passes an empty default response to the handler's complete, and failure passes the error
 * response to its fail, both with the RPC context, open file and timer captured at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupECCommitResponse;
import com.peldavik.rpc.RpcContext;

class BackupEcCommitCallback extends Callback<OSDWriteResponse, ErrorResponse> {

    final RpcContext rpc;
    final OpenFileRef file;
    final BucketedTimer timer;
    final BackupEcCommitHandler handler;

    BackupEcCommitCallback(BackupEcCommitHandler handler,
                           RpcContext rpc, OpenFileRef file, BucketedTimer timer) {
        this.handler = handler;
        this.rpc = rpc;
        this.file = file;
        this.timer = timer;
    }

    @Override
    public void handle(OSDWriteResponse response) {
        handler.complete(rpc,
                BackupECCommitResponse.getDefaultInstance(),
                null,
                file,
                timer);
    }

    @Override
    public void onError(ErrorResponse response) {
        handler.fail(rpc, response, file, timer);
    }
}
