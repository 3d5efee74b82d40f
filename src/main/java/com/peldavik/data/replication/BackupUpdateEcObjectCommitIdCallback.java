/*
 * Relays the result of updating an object's EC commit id on the backup. The operation yields no
 * value, so success always replies with an empty default response through the handler's complete.
 * The error response is passed unchanged to fail, each with the context, open file and timer given
 * at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdResponse;
import com.peldavik.rpc.RpcContext;

class BackupUpdateEcObjectCommitIdCallback extends Callback<Void, ErrorResponse> {

    final RpcContext rpc;
    final OpenFileRef file;
    final BucketedTimer timer;
    final BackupUpdateEcObjectCommitIdHandler handler;

    BackupUpdateEcObjectCommitIdCallback(BackupUpdateEcObjectCommitIdHandler handler,
                                         RpcContext rpc, OpenFileRef file, BucketedTimer timer) {
        this.handler = handler;
        this.rpc = rpc;
        this.file = file;
        this.timer = timer;
    }

    @Override
    public void handle(Void response) {
        handler.complete(rpc,
                BackupUpdateEcObjectCommitIdResponse.getDefaultInstance(),
                null,
                file,
                timer);
    }

    @Override
    public void onError(ErrorResponse response) {
        handler.fail(rpc, response, file, timer);
    }
}
