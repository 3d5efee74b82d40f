/*
 * Installs a truncate log on a locally opened replicated file on behalf of a replication peer.
 * After ReplicationOperation has validated the request and opened the file, execute hands the
 * expected primary epoch and the truncate log entries to the device's lock operations.
 * SetTruncateLogCallback sends the reply when that finishes. No latency timer is kept.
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

public class SetTruncateLogOperation extends ReplicationOperation
{
    public SetTruncateLogOperation(Map devices) {
        super(devices, replicationOpsInFlight.counter("op=setTruncateLog"));
    }

    /**
     * Besides positive block and object sizes and a replica set, the expected primary epoch must
     * be positive, so an epoch of 0 fails validation.
     */
    protected boolean isValidRequest(STORAGESERVICEREPLICATION.SetTruncateLogRequest request, ReusableBuffer content) {
        return request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet()
                && request.getExpectedPrimaryEpoch() > 0;
    }

    @Override
    protected BucketedTimer createTimer() {
        // With a null timer, complete and fail skip stopping it.
        return null;
    }
    
    protected void setTruncateLog(STORAGESERVICEREPLICATION.SetTruncateLogRequest request, ReusableBuffer content, RpcContext rpcContext, OpenFileRef fileHandle, StorageDevice device, BucketedTimer timer, Task task) {
        ReplicatedFile fileInfo = fileHandle.getFile();
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "setTruncateLog (f:%s)", fileInfo.getFileId());
        }
        // The reply is left to the callback; this method returns without completing the request.
        device.getLockOperations().setTruncateLog(
                fileInfo,
                request.getExpectedPrimaryEpoch(),
                request.getTruncateLogList(),
                new SetTruncateLogCallback(this, rpcContext, fileHandle, timer),
                task);
    }

    @Override
    protected void execute(Message request, ReusableBuffer content, RpcContext rpcContext, OpenFileRef fileHandle, StorageDevice device, BucketedTimer timer, Task task) {
        setTruncateLog((STORAGESERVICEREPLICATION.SetTruncateLogRequest)request, content, rpcContext, fileHandle, device, timer, task);
    }

    @Override
    protected boolean validate(Message message, ReusableBuffer content) {
        return isValidRequest((STORAGESERVICEREPLICATION.SetTruncateLogRequest) message, content);
    }
}
