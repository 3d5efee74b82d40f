/*
 * Handles truncate requests. Its Checks hooks select requests with a truncate part, take a WRITE
 * file lock and time them on the truncate latency histogram. execute rejects a nonzero size for
 * the V3 metadata-header format. Otherwise it hands the new size, the truncate epoch and any EC
 * commit options to the device's lock operations, with a TruncateCallback answering the RPC.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.LockMode;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.FILEDATAMODEL.PersistentFormat;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE.TruncateRequest;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

public class TruncateOperation extends Checks {
    private static final LatencyHistogramMetric truncateLatency = new LatencyHistogramMetric("/osd/truncate/latency",
        "total latency of truncate operations", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    public TruncateOperation(Map operations) {
        super(operations, true, inFlightOperations.counter("op=truncate"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // A truncate must carry a positive epoch unless its EC options ask for a repair overwrite.
        // Example: epoch 0 with no EC options fails, because the default options report
        // repairOverwrite as false. Epoch 0 with repairOverwrite true is accepted. Set-lock and
        // unlock parts are excluded.
        return request.hasAccessCapability() &&
               request.hasOnDiskFormat() &&
               request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
               request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
               request.hasReplicaSet() &&
               request.hasStorageFileId() &&
               request.hasTruncateRequest() &&
               (request.getTruncateRequest().getTruncateEpoch() > 0 || request.getTruncateRequest().getTruncateEcOptions().getRepairOverwrite()) &&
               !request.hasSetLockRequest() &&
               !request.hasUnlockRequest();
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        // Repair overwrites accept any access mode; ordinary truncates need a write mode. With no
        // EC options present the default instance yields false, so WRITE_ACCESS_MODES applies.
        return request.getTruncateRequest().getTruncateEcOptions().getRepairOverwrite() ?
               ALL_ACCESS_MODES :
               WRITE_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        return LockMode.WRITE;
    }

    @Override
    protected BucketedTimer createTimer() {
        return truncateLatency.startTimer();
    }

    @Override
    protected void execute(ClientIdentity caller, STORAGESERVICE.StorageServiceRequest request, ReusableBuffer outBuffer,
                           RpcContext response, OpenFileRef fileContext, StorageDevice device,
                           BucketedTimer timer, Task completionListener) {
        final ReplicatedFile file = fileContext.getFile();
        final STORAGESERVICE.TruncateRequest truncateRequest = request.getTruncateRequest();
        // In the V3_METADATA_HEADER_4K_BLOCK_LENGTH format only truncation to size zero passes. A
        // new size of 4096, for example, gets an invalid-arguments error and the device is never
        // called.
        if (truncateRequest.getNewFileSize() > 0 &&
            file.getLockManager().getPersistentFormat()  == FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH) {
            sendError(response, ErrorResponses.invalidArguments(
                    "Invalid truncate size " + truncateRequest.getNewFileSize() +
                    " for persistent format V3_METADATA_HEADER_4K_BLOCK_LENGTH"), fileContext, timer);
            return;
        }
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "truncate (f:%s s:%d)",
                           file.getFileId(), truncateRequest.getNewFileSize());

        // EcCommitOptions is built only when the request has truncate EC options; otherwise null
        // is passed.
        device.getLockOperations().truncate(file, truncateRequest.getNewFileSize(), truncateRequest.getTruncateEpoch(),
                                            truncateRequest.hasTruncateEcOptions() ?
                                            new EcCommitOptions(truncateRequest.getTruncateEcOptions()) :
                                            null,
                                            new TruncateCallback(this, response, fileContext, timer), completionListener);

    }

}
