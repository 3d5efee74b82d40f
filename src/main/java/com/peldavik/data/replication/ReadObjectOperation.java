/*
 * Serves whole-object reads of a replicated file for other replicas. validate casts the incoming
 * message to a read-object request and checks it, while execute casts it the same way and passes
 * it to readObject. readObject asks the device's chunk store for the object from offset zero at
 * the file's object size, and hands the read a ReadObjectCallback that carries the task, request,
 * file, context, handle and timer, so the reply is produced when that read finishes. Latency goes
 * into one static histogram shared by all instances.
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
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

/**
 * Reads one whole object of a replicated file on behalf of another replica and returns its data
 * with block metadata.
 */
public class ReadObjectOperation extends ReplicationOperation
{
    private static final LatencyHistogramMetric readLatency = new LatencyHistogramMetric(
            "/data/replication/read_object/latency",
            "total latency of get read object operations",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public ReadObjectOperation(Map devices) {
        // Tagging the in-flight counter with op=readObject keeps these reads apart from other
        // replication operations counted through the same metric.
        super(devices, replicationOpsInFlight.counter("op=readObject"));
    }

    /**
     * Minimum object version must be positive, so a request that would accept any version,
     * including zero, is refused.
     */
    protected boolean isValidRequest(STORAGESERVICEREPLICATION.ReadObjectRequest request, ReusableBuffer content) {
        // Both size fields must be positive, so a block size of 0 fails even when the object size
        // is valid.
        return request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet()
                && request.hasFileId()
                && !request.getFileId().isEmpty()
                && request.getMinimumObjectVersion() > 0;
    }

    @Override
    protected BucketedTimer createTimer() {
        // Each call starts a fresh timer on the shared histogram, and the timer travels with the
        // callback until the read completes.
        return readLatency.startTimer();
    }
    protected void readObject(STORAGESERVICEREPLICATION.ReadObjectRequest request, ReusableBuffer content, RpcContext rpcContext, OpenFileRef fileHandle, StorageDevice device, BucketedTimer timer, Task task) {
        // Expects an open handle, since getFile is called on it without a null check.
        ReplicatedFile fileInfo = fileHandle.getFile();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "readObject (f:%s o:%d)", fileInfo.getFileId(), request.getObjectNumber());
        // Reads from offset 0 for the full object size, so the response always covers the entire
        // object, not a range.
        device.getChunkStore().readEc(
                fileInfo, request.getObjectNumber(), 0L,
                (int) fileInfo.getLockManager().getObjectSizeBytes(),
                true, true, null, 0,
                new ReadObjectCallback(this, task, request, fileInfo, rpcContext, fileHandle, timer),
                task.getContext());
    }

    @Override
    protected void execute(Message request, ReusableBuffer content, RpcContext rpcContext, OpenFileRef fileHandle, StorageDevice device, BucketedTimer timer, Task task) {
        // The cast throws ClassCastException if a message of any other type reaches this method.
        readObject((STORAGESERVICEREPLICATION.ReadObjectRequest)request, content, rpcContext, fileHandle, device, timer, task);
    }

    @Override
    protected boolean validate(Message message, ReusableBuffer content) {
        return isValidRequest((STORAGESERVICEREPLICATION.ReadObjectRequest) message, content);
    }
}
