/*
 * Handles delete requests for a storage file, which need write access and a write lock. When a
 * file handle is already open, the file is flushed and an empty response is sent at once.
 * Otherwise the open is forwarded through the device's lease manager, and DeleteCallback replies
 * once that completes.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.filelock.LockMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

public class DeleteOperation extends Checks
{
    /**
     * Static and shared by all instances; createTimer starts one timer from it per request.
     */
    private static final LatencyHistogramMetric deleteLatency = new LatencyHistogramMetric(
            "/osd/delete/latency",
            "total latency of delete operations",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public DeleteOperation(Map devices) {
        super(devices, false, inFlightOperations.counter("op=delete"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // Requires a capability, positive block and object sizes, a file id and a replica set.
        // Requests that also carry a set-lock or unlock request are rejected.
        return request.hasAccessCapability()
                && request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasStorageFileId()
                && request.hasReplicaSet()
                && !request.hasSetLockRequest()
                && !request.hasUnlockRequest();
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        return WRITE_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        return LockMode.WRITE;
    }

    @Override
    protected BucketedTimer createTimer() {
        return deleteLatency.startTimer();
    }

    @Override
    protected void execute(ClientIdentity identity, STORAGESERVICE.StorageServiceRequest request, ReusableBuffer content, RpcContext rpcContext, OpenFileRef fileHandle, StorageDevice device, BucketedTimer timer, Task task) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "delete (f:%s)", request.getStorageFileId());
        }

        // An open handle means the file is available locally, so nothing is forwarded. The early
        // return keeps the forwarding path from sending a second reply.
        if (fileHandle != null) {
            fileHandle.getFile().flush();
            sendResponse(rpcContext, STORAGESERVICE.StorageServiceResponse.getDefaultInstance(), null, fileHandle, timer);
            return;
        }
        // fileHandle is always null on this path, so the callback carries no handle back to
        // sendResponse or sendError.
        device.getLeaseManager().forwardOpen(
                identity,
                request.getStorageFileId(),
                request.getOnDiskFormat().getPersistentFormat(),
                request.getAccessCapability(),
                new DeleteCallback(this, rpcContext, fileHandle, timer));
    }
}
