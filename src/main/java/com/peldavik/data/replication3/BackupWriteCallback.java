/*
 * Finishes a backup write started by ReplicatedWriteHandler.writeBackupLocally. On either outcome
 * it first tells the caller's callback, then asks the stage context to process pending operations
 * for the file, and finally closes the replication ref that was acquired for the write.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.WriteResult;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class BackupWriteCallback extends ResponseSink<WriteResult> {

    final Callback callback;
    final ReplicatedFile file;
    final ReplicaOperations ops;
    /**
     * Ref acquired by writeBackupLocally and owned by this sink. Both methods close it in a
     * finally block, so an exception from the callback or from processPendingOps still releases
     * it.
     */
    final ReplicationFileRef fileRef;
    final ReplicatedWriteHandler handler;
    
    BackupWriteCallback(ReplicatedWriteHandler handler, Callback callback, ReplicatedFile fileCommand,
                        ReplicaOperations operations, ReplicationFileRef primaryRef) {
        this.handler = handler;
        this.callback = callback;
        this.file = fileCommand;
        this.ops = operations;
        this.fileRef = primaryRef;
    }

    @Override
    public void deliver(WriteResult result, ExecutionPolicy policy){
        try {
            // The caller hears the result before queued operations for the file are processed.
            callback.onSuccess(result);
            handler.context.processPendingOps(file, ops, policy);
        } finally{
            fileRef.close();
        }
    }
    
    @Override
    public void deliverError(ErrorResponse errorResponse, ExecutionPolicy policy){
        try {
            callback.onFailure(errorResponse);
            handler.context.processPendingOps(file, ops, policy);
        } finally {
            fileRef.close();
        }
    }
    
}
