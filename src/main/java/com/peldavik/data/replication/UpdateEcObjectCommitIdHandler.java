/*
 * Validates requests to move one erasure-coded object from an expected commit id to a larger new
 * one. It then passes the object number, both ids and the repair flag to the device's read
 * operations. The repair flag also chooses the access modes: repairs accept any mode, while other
 * updates need write access. The operation always runs under a write lock, is timed by a static
 * histogram and replies through UpdateEcObjectCommitIdCallback.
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
 * Storage operation that advances the commit id of one erasure-coded object from an expected value
 * to a new one.
 */
public class UpdateEcObjectCommitIdHandler extends Checks {

    /**
     * Each request starts its own timer from this shared histogram in createTimer.
     */
    private final static LatencyHistogramMetric updateCommitIdTimer = new LatencyHistogramMetric(
            "/data/erasure_coding/update_object_commit_id",
            "total latency of updateEcObjectCommitId operations",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public UpdateEcObjectCommitIdHandler(Map pipelines) {
        super(pipelines, true, inFlightOperations
                .counter("op=updateEcObjectCommitId"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // The ids are read straight from the payload, and an unset payload reads as zeros, which
        // fail the > 0 tests. For example, expected 4 and new 5 pass; expected 5 and new 5 fail
        // the strict greater-than; expected 0 fails at once.
        return request.hasAccessCapability() &&
                request.hasOnDiskFormat() &&
                request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
                request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
                request.hasReplicaSet() &&
                request.hasStorageFileId() &&
                request.getUpdateEcObjectCommitIdRequest().getNewObjectCommitId() > 0 &&
                request.getUpdateEcObjectCommitIdRequest().getExpectedObjectCommitId() > 0 &&
                request.getUpdateEcObjectCommitIdRequest().getNewObjectCommitId() >
                request.getUpdateEcObjectCommitIdRequest().getExpectedObjectCommitId() &&
                // we currently do not allow to piggyback a lock request
                !request.hasSetLockRequest() &&
                // we currently do not allow to piggyback an unlock request
                !request.hasUnlockRequest();
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        // allow repairs
        if (request.getUpdateEcObjectCommitIdRequest().getRepairOverwrite()) {
            // A repair may come from a client holding any access mode.
            return ALL_ACCESS_MODES;
        } else {
            // Regular updates require one of the write access modes.
            return WRITE_ACCESS_MODES;
        }
    }

    @Override
    protected LockMode getLockMode() {
        // The lock mode stays WRITE whatever the repair flag says.
        return LockMode.WRITE;
    }

    @Override
    protected BucketedTimer createTimer() {
        return updateCommitIdTimer.startTimer();
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE.StorageServiceRequest req, ReusableBuffer data,
                           RpcContext context, OpenFileRef of, StorageDevice storageDevice, BucketedTimer timer,
                           Task parentTask) {
        // The expected id lets the device reject the update when the stored id has already
        // changed.
        storageDevice.getReadOperations().updateEcObjectCommitId(
                of.getFile(),
                req.getUpdateEcObjectCommitIdRequest().getObjectNumber(),
                req.getUpdateEcObjectCommitIdRequest().getNewObjectCommitId(),
                req.getUpdateEcObjectCommitIdRequest().getExpectedObjectCommitId(),
                req.getUpdateEcObjectCommitIdRequest().getRepairOverwrite(),
                new UpdateEcObjectCommitIdCallback(this, context, of, timer),
                parentTask);
    }
}
