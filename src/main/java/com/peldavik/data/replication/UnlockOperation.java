/*
 * Handles unlock requests. Its Checks hooks accept requests with a valid unlock part and no
 * set-lock part, allow every access mode and take no file lock. The work happens in
 * executeWithUnlock, which receives the removed LockState. It passes that state both to the
 * device's unlock and to the UnlockCallback that builds the reply.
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
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

public class UnlockOperation extends Checks {
    public UnlockOperation(Map operations) {
        super(operations, true, inFlightOperations.counter("op=unlock"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // The single lock in the unlock request must pass isValidLock, and a request that also
        // carries a set-lock request is rejected.
        return request.hasAccessCapability() &&
               request.hasOnDiskFormat() &&
               request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
               request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
               request.hasReplicaSet() &&
               request.hasStorageFileId() &&
               !request.hasSetLockRequest() &&
               request.hasUnlockRequest() &&
               isValidLock(request.getUnlockRequest().getLock());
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
        // Unlike the other operations here, no latency histogram timer is started for unlock.
        return null;
    }

    @Override
    protected void execute(ClientIdentity caller, STORAGESERVICE.StorageServiceRequest request, ReusableBuffer outBuffer, RpcContext response,
                           OpenFileRef fileContext, StorageDevice device, BucketedTimer timer, Task completionListener) {
        // The reply depends on the removed lock state that only executeWithUnlock gets, so the
        // plain execute path throws.
        throw new UnsupportedOperationException("unlock request is mandatory for unlock operation");
    }

    @Override
    protected void executeWithUnlock(ClientIdentity caller, STORAGESERVICE.StorageServiceRequest request, LockState removed, ReusableBuffer outBuffer, RpcContext response,
                                     OpenFileRef fileContext, StorageDevice device, BucketedTimer timer,
                                     Task completionListener) {
        device.getSyncOperations().unlock(fileContext.getFile(), removed, new UnlockCallback(this, response, removed, fileContext, timer), completionListener);
    }
}
