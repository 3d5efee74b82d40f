/*
 * Checks a read against the opened file's object size and block layout, then passes it to the
 * device's asynchronous read path. Checks.handle first does the generic validation, device lookup,
 * file opening and lock checks, and only then calls execute. The constructor passes true, so
 * handle opens or creates the file using the request's on-disk format. A ReadCallback later sends
 * the reply and releases the file.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.LockMode;
import com.peldavik.data.metadata.BlockMetadataRecord;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE.ReadRequest;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

/**
 * Handles reading of data from a file on a single storage device.
 */
public class ReadOperation extends Checks {

    /**
     * A timer from this histogram is started per request in createTimer and stopped by
     * sendResponse or sendError.
     */
    final static LatencyHistogramMetric readLatency = new LatencyHistogramMetric("/osd/read/latency", "total latency of read operations", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    final static Histogram readSize = new Histogram("/osd/read/size", "sizes (bytes) of read operations",Histogram.DEFAULT_BOUNDS,
                                                    Metrics.MetricDescription.Unit.BYTES);

    public ReadOperation(final Map<Long, StorageDevice> devices) {
        // The counter tagged op=read is incremented in handle and decremented when the reply or
        // error is sent.
        super(devices, true, inFlightOperations.counter("op=read"));
    }

    @Override
    protected boolean isApplicable(final STORAGESERVICE.StorageServiceRequest args) {
        // Piggy-backed lock and unlock requests are refused here, so handle never routes a read to
        // executeWithLock or executeWithUnlock. A read of zero bytes fails as a mandatory-argument
        // error.
        return args.hasAccessCapability()
                && args.hasOnDiskFormat()
                && args.getOnDiskFormat().getBlockSizeBytes() > 0
                && args.getOnDiskFormat().getObjectSizeBytes() > 0
                && args.hasReplicaSet()
                && args.hasStorageFileId()
                && args.hasReadRequest() && args.getReadRequest().getBytesToRead() > 0
                && !args.hasSetLockRequest()
                && !args.hasUnlockRequest();
    }

    @Override
    protected Set allowedAccessModes(final STORAGESERVICE.StorageServiceRequest args) {
        // A capability in any mode, including the read-write modes, may read.
        return ALL_ACCESS_MODES;
    }

    @Override
    protected LockMode getLockMode() {
        // READ makes handle skip both lock checks, because those apply only to modes other than
        // NONE and READ.
        return LockMode.READ;
    }

    @Override
    protected BucketedTimer createTimer() {
        return readLatency.startTimer();
    }

    @Override
    protected void execute(final ClientIdentity clientIdentity,
            final STORAGESERVICE.StorageServiceRequest args,
            final ReusableBuffer decodeBuffer, final RpcContext rpc, final OpenFileRef storageFile,
            final StorageDevice device, final BucketedTimer timer, final Task task) {

        final ReadRequest read = args.getReadRequest();
        final ReplicatedFile file = storageFile.getFile();

        /* check argument sanity */
        final BlockMetadataRecord meta = file.getLockManager();
        // meta supplies the object size, block size and format used by these checks. For example,
        // offset 3072 plus 2048 bytes gives 5120, which exceeds an object size of 4096, so the
        // read is rejected with INVALID_ARGUMENTS.
        if (read.getOffsetInObject() + read.getBytesToRead() > meta.getObjectSizeBytes()) {
            sendError(rpc, ErrorResponses.getErrorResponse(
                    RPC.ErrorType.INVALID_ARGUMENTS,
                    "invalid request range: offset %d b + bytes to read %d b exceeds object size %d b",
                    read.getOffsetInObject(), read.getBytesToRead(), meta.getObjectSizeBytes()),
                    storageFile, timer);
            return;
        }
        // With a block format, both the length and the offset must be multiples of the block size.
        // At block size 512, 1024 bytes at offset 512 passes, while 1000 bytes fails on length.
        if (meta.hasBlockFormat()) {
            if (read.getBytesToRead() % meta.getBlockSizeBytes() > 0) {
                sendError(
                        rpc,
                        ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS,
                                "unaligned number of bytes: requested %d at block size %d for file with format %s",
                                read.getBytesToRead(), meta.getBlockSizeBytes(),
                                meta.getPersistentFormat()), storageFile, timer);
                return;
            }
            if (read.getOffsetInObject() % meta.getBlockSizeBytes() > 0) {
                sendError(
                        rpc,
                        ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS,
                                "unaligned offset: requested %d at block size %d for file with format %s",
                                read.getOffsetInObject(), meta.getBlockSizeBytes(),
                                meta.getPersistentFormat()), storageFile, timer);
                return;
            }
        }

        // Sizes are recorded only for reads that passed every check. The read that follows runs
        // asynchronously, so execute returns without replying. EC options and the expected file
        // size are passed as null when the request lacks them.
        readSize.record(read.getBytesToRead());

        /* execute this read operation */
        device.getStatOperations().read(file, read.getObjectNumber(),
                read.getOffsetInObject(), read.getBytesToRead(),
                read.getVerifyCrc(), read.getIncludeBlockVersions(),
                read.hasReadEcOptions() ? read.getReadEcOptions() : null,
                read.hasExpectedFilesize() ? read.getExpectedFilesize() : null,
                args.getAccessCapability().getAccessMode(),
                new ReadCallback(this, rpc, storageFile, timer), task);
    }
}
