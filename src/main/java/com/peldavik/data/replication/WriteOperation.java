/*
 * Handles write requests. Its Checks hooks select well-formed write requests and require a write
 * access mode unless the write is an EC repair overwrite. They also take a WRITE file lock and
 * time the request on the write latency histogram. execute checks the data buffer against the
 * request and the file's persistent format, marks the file not appendable for no-extend callers,
 * and hands the write to the device's object operations. WriteCallback then clears that mark and
 * answers the RPC.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.Metrics;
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
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.FILEDATAMODEL.FileAccessCapability.Mode;
import com.peldavik.proto.FILEDATAMODEL.PersistentFormat;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE.WriteRequest;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

public class WriteOperation extends Checks {
    private static final LatencyHistogramMetric writeLatency = new LatencyHistogramMetric("/osd/write/latency",
        "total latency of write operations", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    /**
     * Records the byte count of each write that passes the empty-buffer check. This happens before
     * the format checks, so writes later rejected as unaligned are counted too; deallocating
     * writes are not recorded.
     */
    private static final Histogram writeSize = new Histogram("/osd/write/size", "sizes (bytes) of write operations",
        Histogram.DEFAULT_BOUNDS, Metrics.MetricDescription.Unit.BYTES);

    public WriteOperation(Map operations) {
        super(operations, true, inFlightOperations.counter("op=write"));
    }

    @Override
    protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest request) {
        // EC options, if present, must carry an object commit id, and set-lock and unlock parts
        // are excluded. A write limited to padding blocks may not carry a piggy-backed truncate.
        // Its expected file size must set the truncate epoch and none of allocated size, device
        // class or size in bytes. Example: padding-only with truncateEpoch and sizeInBytes set is
        // rejected. With no expected file size, the default instance has no epoch, so that is
        // rejected as well.
        return request.hasAccessCapability() &&
               request.hasOnDiskFormat() &&
               request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
               request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
               request.hasReplicaSet() &&
               request.hasStorageFileId() &&
               request.hasWriteRequest() &&
                (!request.getWriteRequest().hasWriteEcOptions() ||
                 request.getWriteRequest().getWriteEcOptions().hasObjectCommitId()) &&
               !request.hasSetLockRequest() &&
               !request.hasUnlockRequest() &&
               (!request.getWriteRequest().getOverwriteOnlyPaddingBlocks() ||
                !request.getWriteRequest().hasPiggyBackedTruncate()) &&
               (!request.getWriteRequest().getOverwriteOnlyPaddingBlocks() ||
                (request.getWriteRequest().getExpectedFilesize().hasTruncateEpoch() &&
                 !request.getWriteRequest().getExpectedFilesize().hasAllocatedSizeInBytes() &&
                 !request.getWriteRequest().getExpectedFilesize().hasDeviceClass() &&
                 !request.getWriteRequest().getExpectedFilesize().hasSizeInBytes()));
    }

    @Override
    protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest request) {
        // With no EC options the default instance reports no repair overwrite, so a write mode is
        // required.
        return request.getWriteRequest().getWriteEcOptions().getRepairOverwrite() ?
               ALL_ACCESS_MODES : WRITE_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        return LockMode.WRITE;
    }

    @Override
    protected BucketedTimer createTimer() {
        return writeLatency.startTimer();
    }

    @Override
    protected void execute(ClientIdentity caller, STORAGESERVICE.StorageServiceRequest request, ReusableBuffer outBuffer,
                           RpcContext response, OpenFileRef fileContext, StorageDevice device,
                           BucketedTimer timer, Task completionListener) {
        final STORAGESERVICE.WriteRequest writeRequest = request.getWriteRequest();
        // Deallocating writes skip the data check and may arrive with a null or empty buffer;
        // every other write needs at least one remaining byte.
        if (!writeRequest.getDeallocateBlocks()) {
            if (outBuffer == null || outBuffer.remaining() == 0) {
                sendError(response, ErrorResponses.invalidArguments("Write with empty/no data not allowed"), fileContext, timer);
                return;
            } else {
                writeSize.record(outBuffer.remaining());
            }
        }

        final ReplicatedFile file = fileContext.getFile();
        if (file.getLockManager().getPersistentFormat()  ==
            FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH) {
            // In the V3 format the data must be a whole number of blocks. With a block size of
            // 4096, 8192 bytes pass and 6000 fail, since 6000 % 4096 = 1904. A null buffer,
            // possible only for deallocating writes, skips this check.
            if ((outBuffer != null) && ((outBuffer.remaining() % file.getLockManager().getBlockSizeBytes()) != 0)) {
                sendError(response, ErrorResponses.invalidArguments(
                        "Unaligned write of size " + outBuffer.remaining() +
                                " for persistent format V3_METADATA_HEADER_4K_BLOCK_LENGTH"), fileContext, timer);
                return;
            }
        } else {
            // Other formats accept neither a piggy-backed truncate nor a block length in the block
            // metadata. Only the last metadata entry is inspected for a length.
            if (writeRequest.hasPiggyBackedTruncate()) {
                sendError(response, ErrorResponses.invalidArguments("Piggy-backed truncate not supported for persistent format " +
                        file.getLockManager().getPersistentFormat()), fileContext, timer);
                return;
            } else if (writeRequest.getBlockMetadataCount() > 0 &&
                       writeRequest.getBlockMetadataList().get(writeRequest.getBlockMetadataCount() - 1).hasBlockLength()) {
                sendError(response, ErrorResponses.invalidArguments("Unexpected block length metadata information for persistent format " +
                        file.getLockManager().getPersistentFormat()), fileContext, timer);
                return;
            }
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "write (f:%s o:%d)",
                    file.getFileId(), writeRequest.getObjectNumber());
        }
        // Only READ_WRITE_NO_EXTEND callers that are not doing a repair overwrite mark the file
        // not appendable; every other write sets false. WriteCallback resets the flag to false
        // when the write finishes.
        file.setNotAppendable(request.getAccessCapability().getAccessMode() ==
                              FILEDATAMODEL.FileAccessCapability.Mode.READ_WRITE_NO_EXTEND &&
                              !writeRequest.getWriteEcOptions().getRepairOverwrite());
        // Optional request parts map to null when absent. The device therefore sees null, not
        // proto default instances, for EC options, expected file size and piggy-backed truncate.
        device.getObjectOperations().write(file, writeRequest.getObjectNumber(), writeRequest.getSync(),
                                           writeRequest.getDirect(), writeRequest.getNotifyClose(),
                                           writeRequest.getDeallocateBlocks(),
                                           writeRequest.getOverwriteOnlyPaddingBlocks(),
                                           writeRequest.getBlockMetadataList(),
                                           outBuffer,
                                           writeRequest.hasWriteEcOptions() ?
                                           new EcCommitOptions(writeRequest.getWriteEcOptions()) : null,
                                           writeRequest.hasExpectedFilesize() ?
                                           writeRequest.getExpectedFilesize() : null,
                                           writeRequest.hasPiggyBackedTruncate() ?
                                           writeRequest.getPiggyBackedTruncate() : null,
                                           new WriteCallback(this, file, response, fileContext, timer),
                                           completionListener);
    }

}
