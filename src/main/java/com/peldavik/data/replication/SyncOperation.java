/*
 * Handles file sync requests. Its overrides of the Checks hooks select sync requests, allow every
 * access mode, ask for no file lock and time the request on the sync latency histogram. execute
 * either answers at once or asks the device to sync the file, with a SyncCallback reporting the
 * result.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.LockMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

public class SyncOperation extends Checks {
    private static final LatencyHistogramMetric syncLatency = new LatencyHistogramMetric("/osd/sync/latency",
        "total latency of file sync operations", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public SyncOperation(Map operations) {
        super(operations, true, inFlightOperations.counter("op=sync"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // A request must carry a sync request and neither a set-lock nor an unlock request, so a
        // sync combined with a lock change is rejected. Requests whose block or object size is
        // zero or negative are rejected too.
        return request.hasAccessCapability() &&
               request.hasOnDiskFormat() &&
               request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
               request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
               request.hasReplicaSet() &&
               request.hasStorageFileId() &&
               request.hasSyncFileRequest() &&
               !request.hasSetLockRequest() &&
               !request.hasUnlockRequest();
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        return ALL_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        return LockMode.NONE;
    }

    @Override
    protected BucketedTimer createTimer() {
        return syncLatency.startTimer();
    }

    @Override
    protected void execute(ClientIdentity caller, STORAGESERVICE.StorageServiceRequest request, ReusableBuffer outBuffer,
                           RpcContext response, OpenFileRef fileContext, StorageDevice device,
                           BucketedTimer timer, Task completionListener) {
        // A caller holding only a read access mode gets the default empty response immediately.
        // The device is not touched and no SyncCallback is created.
        if (READ_ACCESS_MODES.contains(request.getAccessCapability().getAccessMode())) {
            sendResponse(response, STORAGESERVICE.StorageServiceResponse.getDefaultInstance(), null, fileContext, timer);
        }
        else {

            final ReplicatedFile file = fileContext.getFile();
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "sync (f:%s)", file.getFileId());

            // completionListener goes to the device call unchanged; the reply is sent only from
            // SyncCallback.
            device.getPathOperations().sync(file, new SyncCallback(this, response, fileContext, timer), completionListener);

        }
    }

}
