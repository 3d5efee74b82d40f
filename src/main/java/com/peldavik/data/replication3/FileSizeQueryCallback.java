/*
 * Bridges the locked path of FileSizeQueryHandler.getFileSize. Once the lock step delivers, the
 * size fetch is queued as a FileSizeFetchOperation through replicate, with the task rebound to the
 * delivering policy. A lock error goes straight to the caller.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FileSizeQueryCallback extends ResponseSink<Void> {
    final ReplicatedFile file;
    final Task task;
    final Callback callback;
    final FileSizeQueryHandler handler;

    FileSizeQueryCallback(FileSizeQueryHandler osd, ReplicatedFile f, Task task, Callback callback) {
        this.handler = osd;
        this.file = f;
        this.task = task;
        this.callback = callback;
    }
    
    @Override
    public void deliver(Void result, ExecutionPolicy policy){
        handler.replicate(file, new FileSizeFetchOperation(this, file, task.withContext(policy), callback));
    }

    @Override
    public void deliverError(ErrorResponse errorResponse, ExecutionPolicy policy) {
        // Nothing is queued on error, so the fetch never runs.
        callback.onFailure(errorResponse);
    }
}
