/*
 * Applies a list of file locks sent by a replication peer to a locally opened replicated file.
 * ReplicationOperation validates the request, opens the file and calls execute. execute casts the
 * message and passes the locks to the device's sync operations, together with a
 * SetFileLockListCallback that ends the request. No latency timer is used.
 */
package com.peldavik.data.replication;

import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class SetFileLockListOperation extends ReplicationOperation
{
    public SetFileLockListOperation(Map devices) {
        super(devices, replicationOpsInFlight.counter("op=setFileLockList"));
    }

    /**
     * Requires an on-disk format with positive block and object sizes and a replica set; content
     * is not examined.
     */
    protected boolean isValidRequest(STORAGESERVICEREPLICATION.SetFileLockListRequest request, ReusableBuffer content) {
        return request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet();
    }

    @Override
    protected BucketedTimer createTimer() {
        return null;
    }
    
    protected void setFileLockList(STORAGESERVICEREPLICATION.SetFileLockListRequest request, ReusableBuffer content, RpcContext rpcContext, OpenFileRef fileHandle, StorageDevice device, BucketedTimer timer, Task task) {
        ReplicatedFile fileInfo = fileHandle.getFile();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "setFileLockList (f:%s)", fileInfo.getFileId());
        // The callback owns the reply; this method returns without completing the request itself.
        device.getSyncOperations().setFileLockList(
                fileInfo,
                request.getLocks(),
                new SetFileLockListCallback(this, rpcContext, fileHandle, timer),
                task);
    }

    @Override
    protected void execute(Message request, ReusableBuffer content, RpcContext rpcContext, OpenFileRef fileHandle, StorageDevice device, BucketedTimer timer, Task task) {
        setFileLockList((STORAGESERVICEREPLICATION.SetFileLockListRequest)request, content, rpcContext, fileHandle, device, timer, task);
    }

    @Override
    protected boolean validate(Message message, ReusableBuffer content) {
        // A message of another type throws ClassCastException here. Because validate runs before
        // handle's try block, that exception propagates to the caller instead of becoming an error
        // reply.
        return isValidRequest((STORAGESERVICEREPLICATION.SetFileLockListRequest) message, content);
    }
}
