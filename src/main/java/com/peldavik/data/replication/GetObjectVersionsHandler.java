/*
 * Validates getObjectVersions requests and passes them to the storage device's write operations.
 * It uses no lock mode and no latency timer. Both set-lock and unlock requests are rejected, so
 * only execute is overridden. The operation gets the file, the requested minimum object version
 * and a GetObjectVersionsCallback built from this handler, the context, the open file and the
 * timer.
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
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

public class GetObjectVersionsHandler extends Checks {

    public GetObjectVersionsHandler(
            Map pipelines) {
        super(pipelines, true, inFlightOperations.counter("op=getObjectVersions"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // The format check requires positive block and object sizes. Rejecting both lock and
        // unlock piggybacks means no lock state is ever needed, which matches the single execute
        // override.
        return request.hasAccessCapability() &&
                request.hasOnDiskFormat() &&
                request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
                request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
                request.hasStorageFileId() &&
                request.hasReplicaSet() &&
                request.hasGetObjectVersionsRequest() &&
                // we currently do not allow to piggyback a lock request
                !request.hasSetLockRequest() &&
                // we currently do not allow to piggyback an unlock request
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
        // This operation has no latency histogram, unlike commitEcState and getEcState; null is
        // returned instead of a started timer.
        return null;
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE.StorageServiceRequest req, ReusableBuffer data,
                           RpcContext context, OpenFileRef of, StorageDevice storageDevice, BucketedTimer timer,
                           Task parentTask) {
        // Unlike the other two handlers, no lock object is passed; only the minimum object version
        // from the request is forwarded.
        storageDevice.getWriteOperations().getObjectVersions(
                of.getFile(),
                req.getGetObjectVersionsRequest().getMinimumObjectVersion(),
                new GetObjectVersionsCallback(this, context, of, timer),
                parentTask);
    }
}
