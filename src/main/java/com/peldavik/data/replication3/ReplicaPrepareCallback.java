/*
 * Runs when the first step of a prepare request has answered. On success it queues a
 * ReplicaPrepareOperation for the file through replicate. On error it fails the caller and queues
 * nothing.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicaPrepareCallback extends ResponseSink<Void> {

    final ReplicatedFile file;
    final Task task;
    final Callback callback;
    /**
     * Read by the queued ReplicaPrepareOperation.
     */
    final boolean flag;
    final ReplicatedRequests requests;

    ReplicaPrepareCallback(ReplicatedRequests requests, ReplicatedFile fileCommand, Task task, Callback callback, boolean flag) {
        this.requests = requests;
        this.file = fileCommand;
        this.task = task;
        this.callback = callback;
        this.flag = flag;       
    }

    @Override
    public void deliver(Void result, ExecutionPolicy policy){
        // withContext gives the queued job the policy of this delivery instead of the policy the
        // task started with.
        requests.replicate(file, new ReplicaPrepareOperation(this, file, task.withContext(policy), callback));
    }

    @Override
    public void deliverError(ErrorResponse errorResponse, ExecutionPolicy policy){
        // The error is passed on unchanged, and no operation is queued.
        callback.onFailure(errorResponse);
    }
}
