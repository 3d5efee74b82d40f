/*
 * Validates commitEcState requests and hands them to the storage device. isApplicable decides
 * which requests qualify, and the overridden hooks supply every access mode, write lock mode and a
 * latency timer. Both execute paths end in executeWithUnlock, which unpacks the commit request and
 * passes it to the device's read operations together with a CommitEcStateCallback. That callback
 * later answers the RPC through this handler's sendResponse or sendError, reusing the context,
 * open file and timer captured here.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.filelock.LockMode;
import com.peldavik.data.filelock.LockState;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

public class CommitEcStateHandler extends Checks {

    /**
     * This histogram is static, so all handler instances share it; createTimer starts one timer
     * from it for each request.
     */
    private final static LatencyHistogramMetric commitTimer = new LatencyHistogramMetric(
            "/osd/erasure_coding/commit_state",
            "total latency of commitEcState operations",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public CommitEcStateHandler(Map pipelines) {
        super(pipelines, true, inFlightOperations.counter("op=commitEcState"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // Besides the common fields, the commit id must be positive unless repair overwrite is
        // set. For example, commitId 0 with repairOverwrite false is rejected, while commitId 0
        // with repairOverwrite true passes. A piggybacked set-lock request also makes the request
        // inapplicable.
        return request.hasAccessCapability() &&
                request.hasOnDiskFormat() &&
                request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
                request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
                request.hasReplicaSet() &&
                request.hasStorageFileId() &&
                request.hasCommitEcStateRequest() &&
                (request.getCommitEcStateRequest().getCommitId() > 0 ||
                request.getCommitEcStateRequest().getRepairOverwrite()) &&
                // we currently do not allow to piggyback a lock request
                !request.hasSetLockRequest();
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        return ALL_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        // Write mode, whereas getEcState and getObjectVersions ask for LockMode.NONE.
        return LockMode.WRITE;
    }

    @Override
    protected BucketedTimer createTimer() {
        return commitTimer.startTimer();
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE.StorageServiceRequest req, ReusableBuffer data,
                           RpcContext context, OpenFileRef of, StorageDevice storageDevice, BucketedTimer timer,
                           Task parentTask) {
        // The null lock state reaches both the operation and the callback, so the reply will have
        // no unlock response.
        executeWithUnlock(clientIdentity, req, null /* no lock */, data, context, of, storageDevice, timer, parentTask);
    }

    @Override
    protected void executeWithUnlock(ClientIdentity clientIdentity, STORAGESERVICE.StorageServiceRequest req,
            LockState lockState, ReusableBuffer data, RpcContext context, OpenFileRef of,
            StorageDevice storageDevice, BucketedTimer timer,
            Task parentTask) {
        // The same lockState is given to the operation and to the callback, so the reply's unlock
        // part always matches the lock the operation saw.
        storageDevice.getReadOperations().commitEcState(
            of.getFile(),
            req.getCommitEcStateRequest().getCommitId(),
            req.getCommitEcStateRequest().getRepairOverwrite(),
            req.getCommitEcStateRequest().getAllObjectsRestored(),
            req.getCommitEcStateRequest().getExpectedObjectCommitIdList(),
            req.getCommitEcStateRequest().hasExpectedStripeLength() ?
                    req.getCommitEcStateRequest().getExpectedStripeLength() : -1L,
                lockState,
                new CommitEcStateCallback(this, lockState, context, of, timer),
                parentTask);
    }

}
