/*
 * Resumes a write once an earlier step delivers. On success, the primary handler's writeObject
 * runs again with the saved arguments, handler and task. On error, the data buffer is released and
 * the handler fails. Between the two attempts, this callback holds the write's data buffer.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE.WriteRequest;
import java.util.List;

/**
 * A partial write of a locally missing object waits for the object to be fetched from another
 * replica, then runs again; if the fetch fails, the write fails with its error.
 */
class FetchedWriteCallback extends ResponseSink<Object> {

    final PrimaryReplicaHandler owner;
    final ReplicationFileRef fileRef;
    final CompletionHandler handler;
    final long objNo;
    final boolean tailWrite;
    final boolean repair;
    final boolean isAppendMode;
    final boolean lease;
    final boolean free;
    final List commitAcl;
    /**
     * Held until one of the two outcomes: passed to writeObject on success, returned to the pool
     * on error.
     */
    final ReusableBuffer dataBuffer;
    final EcCommitOptions ecCommitOptions;
    final OSDWriteResponse curVersion;
    final WriteRequest.TruncateParameter truncateParam;
    final Task task;

    FetchedWriteCallback(PrimaryReplicaHandler owner, ReplicationFileRef fileRef, CompletionHandler handler,
            long objNo, boolean tailWrite, boolean repair, boolean isAppendMode, boolean lease, boolean free,
            List commitAcl, ReusableBuffer dataBuffer, EcCommitOptions ecCommitOptions,
            OSDWriteResponse curVersion, WriteRequest.TruncateParameter truncateParam, Task task) {
        this.owner = owner;
        this.fileRef = fileRef;
        this.handler = handler;
        this.objNo = objNo;
        this.tailWrite = tailWrite;
        this.repair = repair;
        this.isAppendMode = isAppendMode;
        this.lease = lease;
        this.free = free;
        this.commitAcl = commitAcl;
        this.dataBuffer = dataBuffer;
        this.ecCommitOptions = ecCommitOptions;
        this.curVersion = curVersion;
        this.truncateParam = truncateParam;
        this.task = task;
    }

    @Override
    public void deliver(Object value, ExecutionPolicy policy) {
        // The delivered value is ignored. dataBuffer goes to writeObject here, and this callback
        // does not free it on this path.
        owner.writeObject(fileRef, objNo, tailWrite, repair, isAppendMode, lease, free, commitAcl,
                dataBuffer, ecCommitOptions, curVersion, truncateParam, handler, task);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        // The write never runs on this path, so the buffer is freed before the error is reported;
        // without this the buffer would not go back to the pool.
        BufferPool.free(dataBuffer);
        handler.submitError(error, policy);
    }
}
