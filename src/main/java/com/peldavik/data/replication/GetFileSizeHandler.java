/*
 * Accepts file size queries that carry a capability, a valid on-disk format, a replica set and a
 * file id, and refuses those that piggyback an unlock request. Both entry points end in
 * executeWithLock: execute passes a null lock, and a caller holding a SetLock passes it in. The
 * query itself runs on the device's write operations. A GetFileSizeResponder built with the same
 * lock, context, open file and timer produces the reply.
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
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

/**
 * Storage operation that reports a file's size; it takes no lock of its own but can carry a
 * set-lock request.
 */
public class GetFileSizeHandler extends Checks {

    /**
     * Static, so all instances record into one histogram; createTimer starts one timer per
     * request.
     */
    private final static LatencyHistogramMetric fileSizeTimer = new LatencyHistogramMetric(
            "/osd/truncate/get_file_size",
            "total latency of getFileSize operations",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public GetFileSizeHandler(
            Map pipelines) {
        super(pipelines, true, inFlightOperations.counter("op=getFileSize"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // A set-lock request is not excluded here, unlike an unlock request, so an applicable
        // request may still carry one.
        return request.hasAccessCapability() &&
                request.hasOnDiskFormat() &&
                request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
                request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
                request.hasReplicaSet() &&
                request.hasStorageFileId() &&
                request.hasGetFileSizeRequest() &&
                !request.hasUnlockRequest();
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        // Any access mode may query the size.
        return ALL_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        // No lock mode of its own is requested; any lock comes only through the setLock argument
        // of executeWithLock.
        return LockMode.NONE;
    }

    @Override
    protected BucketedTimer createTimer() {
        return fileSizeTimer.startTimer();
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE.StorageServiceRequest req, ReusableBuffer data,
                           RpcContext context, OpenFileRef of, StorageDevice storageDevice, BucketedTimer timer,
                           Task parentTask) {
        // Without a piggybacked lock, the null lock keeps a single code path for the size query.
        executeWithLock(clientIdentity, null /* no lock */, req, data, context, of, storageDevice, timer, parentTask);
    }

    @Override
    protected void executeWithLock(ClientIdentity clientIdentity, SetLock setLock,
            STORAGESERVICE.StorageServiceRequest req, ReusableBuffer data, RpcContext context, OpenFileRef of,
            StorageDevice storageDevice, BucketedTimer timer, Task parentTask) {
        ReplicatedFile file = of.getFile();
        // Logged at debug level with the file id before the asynchronous size query starts.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "getFileSize (f:%s)", file.getFileId());

        // The same setLock goes to the device and to the responder so the reply can carry the
        // lease.
        storageDevice.getWriteOperations().getFileSize(
                file, setLock, new GetFileSizeResponder(this, setLock, context, of, timer), parentTask);
    }
}
