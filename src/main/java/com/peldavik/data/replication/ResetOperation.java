/*
 * Resets a file on one device. Checks.handle first validates the request, requires a write-mode
 * capability and opens or creates the file with its on-disk format. execute then hands the file to
 * the device's delete operations, with a callback that sends the reply later.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.filelock.LockMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

/**
 * Handles reset requests for a file on a single storage device.
 */
public class ResetOperation extends Checks {

    public ResetOperation(final Map<Long, StorageDevice> devices) {
        super(devices, true, inFlightOperations.counter("op=reset"));
    }

    @Override
    protected boolean isApplicable(final STORAGESERVICE.StorageServiceRequest args) {
        // Lock and unlock requests are refused, so handle always finishes a reset through execute.
        return args.hasAccessCapability()
                && args.hasOnDiskFormat()
                && args.getOnDiskFormat().getBlockSizeBytes() > 0
                && args.getOnDiskFormat().getObjectSizeBytes() > 0
                && args.hasReplicaSet()
                && args.hasStorageFileId()
                && args.hasDeviceId()
                && args.hasResetFileRequest()
                && !args.hasSetLockRequest()
                && !args.hasUnlockRequest();
    }

    @Override
    protected Set allowedAccessModes(final STORAGESERVICE.StorageServiceRequest args) {
        // Only READ_WRITE and READ_WRITE_NO_EXTEND capabilities may reset a file.
        return WRITE_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        // NONE makes handle skip both lock checks, so a reset goes ahead even when locks are
        // registered on the file.
        return LockMode.NONE;
    }

    @Override
    protected BucketedTimer createTimer() {
        // Because there is no timer, sendResponse and sendError skip timer.stop, and resets record
        // no latency.
        return null;
    }

    /**
     * The callback gets this operation, the RPC, the file and the timer, so the reply and the
     * release of the file can happen after execute returns.
     */
    @Override
    protected void execute(final ClientIdentity clientIdentity,
            final STORAGESERVICE.StorageServiceRequest args,
            final ReusableBuffer decodeBuffer, final RpcContext rpc,
            final OpenFileRef storageFile, final StorageDevice device, final BucketedTimer timer,
            final Task task) {

        /* execute reset */
        device.getDeleteOperations().resetFile(storageFile.getFile(),
                new EmptySuccessCallback(this, rpc, storageFile, timer), task);
    }
}
