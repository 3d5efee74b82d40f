/*
 * Handles a client's notice that it has closed a file. The request must have a capability, a file
 * id, a replica set and a close part, and no lock or unlock part. Read-only capabilities and
 * requests with no cached open file are answered at once with an empty response. Otherwise the
 * local chunk store is asked to close the file, and a NotifyCloseCallback replies when that
 * finishes. No lock is taken, every access mode is allowed, and latency goes to a dedicated
 * histogram.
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

public class NotifyCloseHandler extends Checks {

    /**
     * A histogram of total close latency with microsecond bucket bounds; createTimer starts one
     * timer on it for each request.
     */
    private static final LatencyHistogramMetric closeLatencyStat = new LatencyHistogramMetric(
            "/osd/notify_close/latency", "total latency of file close notification operations",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public NotifyCloseHandler(Map volumeAccessSecret) {
        // In-flight closes are counted under op=notifyClose.
        super(volumeAccessSecret, false, inFlightOperations.counter("op=notifyClose"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        return request.hasAccessCapability() && request.hasStorageFileId() && request.hasReplicaSet()
                && request.hasNotifyCloseRequest() && !request.hasSetLockRequest() && !request.hasUnlockRequest();
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        return ALL_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        // Closing takes no file lock, whereas inconsistent reads use READ.
        return LockMode.NONE;
    }

    @Override
    protected BucketedTimer createTimer() {
        return closeLatencyStat.startTimer();
    }

    @Override
    protected void execute(ClientIdentity user, STORAGESERVICE.StorageServiceRequest message,
            ReusableBuffer additionalData, RpcContext channel, OpenFileRef file, StorageDevice localOSD,
            BucketedTimer context, Task pendingRequest) {

        // no background write potential
        if (READ_ACCESS_MODES.contains(message.getAccessCapability().getAccessMode())) {
            sendResponse(channel, STORAGESERVICE.StorageServiceResponse.getDefaultInstance(), null, file, context);
            return;
        }

        // no cached open - do nothing
        if (file == null) {
            // This path calls sendResponse with a null file reference.
            sendResponse(channel, STORAGESERVICE.StorageServiceResponse.getDefaultInstance(), null, file, context);
            return;
        }

        // The guard skips building the log call unless debug logging is on.
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "notify close (f:%s)", message.getStorageFileId());
        }

        // Given the two early returns, only non-read capabilities with a cached open file reach
        // the chunk-store close.
        localOSD.getChunkStore().closeFile(file.getFile(),
                new NotifyCloseCallback(this, pendingRequest, channel, file, context), pendingRequest.getContext());
    }

}
