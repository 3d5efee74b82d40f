/*
 * Accepts freeze requests that name a file with a valid on-disk format and a replica set. It then
 * asks the device's truncate operations to freeze that file, passing the expected erasure-coding
 * commit id from the request. The write lock mode, the accepted access modes and the latency timer
 * are supplied to the shared Checks base through overrides. The FreezeCallback built in execute
 * turns the outcome into the reply.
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
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

/**
 * Storage operation that freezes a file under a write lock and replies with the resulting file
 * size update.
 */
public class FreezeHandler extends Checks {

    /**
     * Shared by every instance, because it is static. Each freeze starts its own timer from it in
     * createTimer, and that timer is carried through to the reply.
     */
    private final static LatencyHistogramMetric freezeTimer = new LatencyHistogramMetric("/data/freeze/latency",
            "total latency of freeze operations", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public FreezeHandler(
            Map pipelines) {
        super(pipelines, true, inFlightOperations.counter("op=freeze"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // Block and object sizes must both be positive, so a format with either at zero is
        // refused. Piggybacked set-lock or unlock requests are not tested here, so they do not
        // make a freeze inapplicable.
        return request.hasAccessCapability() &&
                request.hasOnDiskFormat() &&
                request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
                request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
                request.hasReplicaSet() &&
                request.hasStorageFileId() &&
                request.hasFreezeFileRequest();
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        // Any access mode is accepted, even though the operation runs under a write lock.
        return ALL_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        return LockMode.WRITE;
    }

    @Override
    protected BucketedTimer createTimer() {
        return freezeTimer.startTimer();
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE.StorageServiceRequest req, ReusableBuffer data,
                           RpcContext context, OpenFileRef of, StorageDevice storageDevice, BucketedTimer timer,
                           Task parentTask) {
        ReplicatedFile file = of.getFile();
        // Logged at debug level only, with the file id, before the asynchronous freeze is started.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "freeze (f:%s)", file.getFileId());

        // Freezing goes through the truncate operations, and the expected commit id is handed on
        // so the device can check it.
        storageDevice.getTruncateOperations().freeze(
                file,
                req.getFreezeFileRequest().getExpectedEcCommitId(),
                new FreezeCallback(this, context, of, timer),
                parentTask);
    }
}
