/*
 * Validates getEcState requests and runs them against the storage device without a lock mode.
 * isApplicable filters requests, and both execute paths end in executeWithLock. That method calls
 * the device's getEcState with a GetEcStateCallback. The callback replies through this handler,
 * adding a set-lock response only when a non-null SetLock was passed in.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.filelock.LockMode;
import com.peldavik.data.filelock.SetLock;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

public class GetEcStateHandler extends Checks {

    private final static LatencyHistogramMetric getStateTimer =
            new LatencyHistogramMetric(
            "/osd/erasure_coding/get_state",
            "total latency of getEcState operations",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public GetEcStateHandler(Map pipelines) {
        super(pipelines, true, inFlightOperations.counter("op=getEcState"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // An unlock request rules the request out, but a set-lock request is not excluded here.
        // This is the reverse of commitEcState, which rejects set-lock and pairs with
        // executeWithUnlock.
        return request.hasAccessCapability() &&
                request.hasOnDiskFormat() &&
                request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
                request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
                request.hasReplicaSet() &&
                request.hasStorageFileId() &&
                request.hasGetEcStateRequest() &&
                // we currently do not allow to piggyback an unlock request
                !request.hasUnlockRequest();
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        return ALL_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        // NONE, unlike commitEcState, which uses WRITE.
        return LockMode.NONE;
    }

    @Override
    protected BucketedTimer createTimer() {
        return getStateTimer.startTimer();
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE.StorageServiceRequest req, ReusableBuffer data,
                           RpcContext context, OpenFileRef of, StorageDevice storageDevice, BucketedTimer timer,
                           Task parentTask) {

        // Unlike executeWithUnlock, this method takes the lock as its second argument rather than
        // after the request. The null lock leaves the reply without a set-lock response.
        executeWithLock(clientIdentity, null /* no lock */, req, data, context, of, storageDevice, timer, parentTask);
    }

    @Override
    protected void executeWithLock(ClientIdentity clientIdentity, SetLock setLock, STORAGESERVICE.StorageServiceRequest req,
            ReusableBuffer data, RpcContext context, OpenFileRef of, StorageDevice storageDevice, BucketedTimer timer,
            Task parentTask) {
            // The includeObjectCommitIds flag is passed through unchanged. The same setLock goes
            // to the operation and to the callback, keeping the reply's lock part consistent with
            // the operation.
            storageDevice.getReadOperations().getEcState(
                    of.getFile(),
                    req.getGetEcStateRequest().getIncludeObjectCommitIds(),
                    setLock,
                    new GetEcStateCallback(this, setLock, context, of, timer),
                    parentTask);
    }
}
