/*
 * Handles storage requests that carry a set-lock request. Its overrides of the Checks hooks select
 * those requests, allow every access mode, ask for no file lock and start a timer on the set-lock
 * latency histogram. The work goes through executeWithLock, which passes the file and SetLock
 * state to the device's sync operations. A SetLockCallback then answers the RPC.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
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

public class SetLockOperation extends Checks {
    private static final LatencyHistogramMetric setLockLatency = new LatencyHistogramMetric("/data/set_lock/latency",
        "total latency of set lock operations", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public SetLockOperation(Map operations) {
        // The in-flight counter is labelled op=setLock, and the flag is passed as true, as in
        // every operation in this package.
        super(operations, true, inFlightOperations.counter("op=setLock"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // Besides the common capability, format and identity checks, the request needs positive
        // block and object sizes and a set-lock request without an unlock request. Its lock list
        // must also pass allLocksValid, so a request carrying both lock and unlock parts is
        // rejected here.
        return request.hasAccessCapability() &&
               request.hasOnDiskFormat() &&
               request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
               request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
               request.hasReplicaSet() &&
               request.hasStorageFileId() &&
               request.hasSetLockRequest() &&
               !request.hasUnlockRequest() &&
               allLocksValid(request.getSetLockRequest().getLockList());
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
        return setLockLatency.startTimer();
    }

    @Override
    protected void execute(ClientIdentity caller, STORAGESERVICE.StorageServiceRequest request, ReusableBuffer outBuffer,
                           RpcContext response, OpenFileRef fileContext, StorageDevice device,
                           BucketedTimer timer, Task completionListener) {

        // This operation's work needs the SetLock state, which only executeWithLock receives, so
        // the plain execute path throws.
        throw new UnsupportedOperationException("set lock request is mandatory for set lock operation");
    }

    @Override
    protected void executeWithLock(ClientIdentity caller, SetLock lock, STORAGESERVICE.StorageServiceRequest request,
                                   ReusableBuffer outBuffer, RpcContext response, OpenFileRef fileContext,
                                   StorageDevice device, BucketedTimer timer,
                                   Task completionListener) {

        final ReplicatedFile file = fileContext.getFile();
        // completionListener goes to the device call unchanged; the reply is sent only from
        // SetLockCallback.
        device.getSyncOperations().setLock(file, lock, new SetLockCallback(this, lock, request,
                                           file, response, fileContext, timer), completionListener);
    }
}
