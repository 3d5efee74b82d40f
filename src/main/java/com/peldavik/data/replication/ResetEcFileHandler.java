/*
 * Checks that a reset request carries a capability, a valid on-disk format, a replica set, a file
 * id and a reset payload, with no piggybacked lock or unlock. It then hands the file and the
 * requested truncate epoch to the device's read operations. Through overrides, the base class is
 * told to require write access and a write lock and to time the operation. ResetEcFileCallback
 * sends the outcome back.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.filelock.LockMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

/**
 * Storage operation that resets an erasure-coded file to the given truncate epoch under a write
 * lock.
 */
public class ResetEcFileHandler extends Checks {

    /**
     * Static histogram shared by all instances; createTimer starts one timer from it per request.
     */
    private final static LatencyHistogramMetric resetFileTimer = new LatencyHistogramMetric(
            "/data/erasure_coding/reset_file",
            "total latency of resetEcFile operations",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public ResetEcFileHandler(
            Map pipelines) {
        super(pipelines, true, inFlightOperations.counter("op=resetEcFile"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // Both lock-related piggybacks are refused, so neither a set-lock nor an unlock request
        // can ride along with a reset.
        return request.hasAccessCapability() &&
                request.hasOnDiskFormat() &&
                request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
                request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
                request.hasReplicaSet() &&
                request.hasStorageFileId() &&
                request.hasResetEcFileRequest() &&
                !request.hasSetLockRequest()  &&
                !request.hasUnlockRequest();
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        // Unlike the freeze and state-reading handlers, only write access modes are allowed here.
        return WRITE_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        // Write lock mode, the same as freeze and the erasure-coding commit.
        return LockMode.WRITE;
    }

    @Override
    protected BucketedTimer createTimer() {
        return resetFileTimer.startTimer();
    }

    @Override
    protected void execute(
            ClientIdentity clientIdentity, STORAGESERVICE.StorageServiceRequest req, ReusableBuffer data,
            RpcContext context, OpenFileRef of, StorageDevice storageDevice, BucketedTimer timer, Task parentTask) {
        // Only the truncate epoch from the request is used; the callback replies with an empty
        // response on success.
        storageDevice.getReadOperations().resetEcFile(
                of.getFile(),
                req.getResetEcFileRequest().getTruncateEpoch(),
                new ResetEcFileCallback(this, context, of, timer),
                parentTask);
    }
}
