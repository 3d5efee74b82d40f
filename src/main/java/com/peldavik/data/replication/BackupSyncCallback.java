/*
 * Completes a backup sync RPC once the chunk store has flushed the file: any delivered write
 * response yields an empty default BackupSyncFileResponse through the handler's complete, and an
 * error response goes unchanged to its fail.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupSyncFileResponse;
import com.peldavik.rpc.RpcContext;

class BackupSyncCallback extends ResponseSink<OSDWriteResponse> {
    /**
     * Held only to check the delivery context.
     */
    final Task task;

    final RpcContext rpc;
    final OpenFileRef file;
    final BucketedTimer timer;
    final BackupSyncHandler handler;

    BackupSyncCallback(BackupSyncHandler handler,
                       Task task, RpcContext rpc, OpenFileRef file, BucketedTimer timer) {
        this.handler = handler;
        this.task = task;
        this.rpc = rpc;
        this.file = file;
        this.timer = timer;
    }

    @Override
    public void deliver(OSDWriteResponse response, ExecutionPolicy context) {
        // Asserts that delivery arrives on the task's own execution context; the response content,
        // even null, is not read.
        assert task.getContext() == context;
        handler.complete(rpc,
                BackupSyncFileResponse.getDefaultInstance(),
                null,
                file,
                timer);
    }

    @Override
    public void deliverError(ErrorResponse response, ExecutionPolicy context) {
        handler.fail(rpc, response, file, timer);
    }
}
