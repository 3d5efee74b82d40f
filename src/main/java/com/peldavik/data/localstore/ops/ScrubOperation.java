/*
 * Checks objects on disk for scrubbing. scrubObject reserves the object's size with admission
 * control, splits the object into block-aligned chunks, and enqueues one chunk task per chunk,
 * each reporting to a ScrubResultCallback that forwards to one shared ScrubAggregateCallback.
 * verifyObject is the per-chunk read: it returns a CachedObjectRef describing read data or a
 * detected fault, or throws an ErrorResponseException for a missing file. The aggregator releases
 * the reservation and the in-flight counter once every chunk has reported.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.proto.RPC;
import com.peldavik.proto.Storage;
import com.peldavik.data.ManagementOperation;
import com.peldavik.data.StorageServiceManagementImpl;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.metadata.BlockMetadataRecord;
import com.peldavik.data.metadata.ChecksumException;
import com.peldavik.data.localstore.CorruptMetadataException;
import com.peldavik.data.metadata.FileObjectRef;
import com.peldavik.data.metadata.ScrubCrc;
import com.peldavik.data.metadata.CachedObjectRef;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.Storage.FileVersionMetadata.CrcType;
import com.peldavik.rpc.ErrorResponses;

import java.io.FileNotFoundException;

/**
 * Checks objects on disk for scrubbing. A check passes admission control, is split into chunks
 * that are verified separately, and the chunk results are aggregated into one response.
 */
public class ScrubOperation extends StorageOperations {

    final ScrubCrc scrubber;

    /** admission control */
    final ScrubBufferBudget admissionControl;

    private final LatencyMetricInstance checkObjectRequest;
    final Counter throttle;

    private static final RPC.RPCHeader.ErrorResponse rejectedResponse =
            ErrorResponses.queueFull("scrub admission control rejected operation");

    public ScrubOperation(StorageStage stage, ScrubCrc scrubber) {
        this(stage, new ScrubBufferBudget(), scrubber);
    }

    /**
     * Metrics are taken from the management service's shared registries under the check-object
     * operation name.
     */
    ScrubOperation(StorageStage stage, ScrubBufferBudget admissionControl, ScrubCrc scrubber) {
        super(stage);
        this.admissionControl = admissionControl;
        this.scrubber = scrubber;
        this.checkObjectRequest = StorageServiceManagementImpl.maintenanceLatency.instanceFor(
                ManagementOperation.CHECK_OBJECT.toString());

        this.throttle = StorageServiceManagementImpl.managementOperationsInFlight.counter(
                ManagementOperation.CHECK_OBJECT.toString());
    }

    /**
     * Verifies object metadata and content chunk by chunk and reports the aggregated result to the
     * given callback.
     */
    public void scrubObject(
            StorageDevice fileContext,
            String fileId, long objectNumber,
            BlockMetadataRecord metadata,
            Callback responseQueue) {

        final long checkSize = metadata.getObjectSizeBytes();

        /*
         * Admission control: Check if request is acccepted, otherise return a
         * queue full error response.
         */
        if (!admissionControl.tryReserve(checkSize)) {
            responseQueue.onFailure(rejectedResponse);
            return;
        }

        /* start latency timer */
        final HistogramTimer timer = checkObjectRequest.start();

        // Chunk size is the configured scrub chunk size capped at the object size, raised to at
        // least one block, then rounded down to whole blocks. Example: 4096-byte blocks,
        // 65536-byte chunk setting and a 131072-byte object give 16 blocks, a 65536-byte buffer
        // and 2 tasks.
        final int blockCount =
                (int) Math.floorDiv(
                        Math.max(
                                metadata.getBlockSizeBytes(),
                                Math.min(fileContext.getDeviceConfig().getScrubChunkSize(),
                                         checkSize)),
                        metadata.getBlockSizeBytes());

        assert blockCount > 0 : "0 blocks is an invalid chunk size";
        final int bufferSize = blockCount * metadata.getBlockSizeBytes();
        assert checkSize % bufferSize == 0
                : "object size indivisable by chunk size";
        // Ceiling division; this count must equal the number of loop iterations below, because the
        // aggregator sends only when exactly that many results arrive.
        final int numTasks = (int) ((checkSize + bufferSize - 1) / bufferSize);
        assert numTasks > 0;

        // Incremented once per admitted object; the aggregator decrements it exactly once when it
        // sends.
        throttle.increment();
        final ScrubAggregateCallback aggregator =
                new ScrubAggregateCallback(this, fileId, objectNumber,
                        checkSize, timer, numTasks, responseQueue);

        // partition request into chunks
        for (int i = 0; i < checkSize; i += (long) bufferSize) {
            long chunkOffset = (long) i;
            // The final chunk is shortened to the bytes left in the object.
            long chunkSize = Math.min((long) bufferSize, checkSize - i);

            final ScrubResultCallback callback =
                    new ScrubResultCallback(this, aggregator, fileId, objectNumber,
                                            metadata, fileContext);
            final String taskId = fileId;

            enqueue(new ScrubChunkTask(this, taskId, callback,
                    objectNumber, chunkOffset, chunkSize, metadata, fileContext));
        }
    }

    /**
     * Returns a CachedObjectRef in one of several forms: read data, a null reference when nothing
     * was read, or a non-cacheable reference carrying a version for incomplete data or checksum
     * faults. A missing file is reported as an error rather than a result. The chunk buffer is
     * freed on every path.
     */
    CachedObjectRef verifyObject(String fileId, long objectVersion,
            long offset, long length, BlockMetadataRecord metadata)
            throws ErrorResponseException {
        ChunkBuffer chunkBuffer = null;
        try {
            // ENTITY_NOT_FOUND covers a file absent before reading; a FileNotFoundException during
            // the read becomes ENTITY_UNREADABLE below.
            if (!getFileStore().exists2(fileId, metadata.getPersistentFormat())) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                        "File not found.");
            }
            // Marked cacheable so the aggregator does not flag the object as corrupt.
            if (metadata.getCrcType() == Storage.FileVersionMetadata.CrcType.CHECKSUMS_DISABLED) {
                // Return invalid object version to signal that checking the object is inapplicable
                return new CachedObjectRef(new FileObjectRef(0, 0), true);
            }

            chunkBuffer = getFileStore().create(fileId, metadata)
                    .read(objectVersion, offset, (int) length, getStorageDevice().getDeviceReadLatency());

            // Both a null buffer and a complete buffer without data yield a reference with no
            // object, which the aggregator counts without adding size or version.
            if (chunkBuffer == null) {
                return new CachedObjectRef(null, false);

            } else if (chunkBuffer.isIncomplete(metadata.getBlockSizeBytes())) {
                assert chunkBuffer.getBuffer() == null :
                        "Object data was read although it is considered incomplete.";
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Scrub detected incomplete"
                        + " object %d of file %s.", objectVersion, fileId);
                getStorageDevice().recordScrubCrcError();
                return new CachedObjectRef(new FileObjectRef(0, chunkBuffer.getObjectVersion()), false);
            } else if (chunkBuffer.getBuffer() == null) {
                return new CachedObjectRef(null, false);
            }

            getStorageDevice().recordScrubRead(chunkBuffer.getRemaining());
            return new CachedObjectRef(chunkBuffer.duplicate());
        } catch (CorruptMetadataException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Corrupted object metadata on disk "
                    + "(f:%s o:%d, expected/actual checksum: %d/%d)", fileId, objectVersion,
                    e.getExpectedChecksum(), e.getActualChecksum());
            return new CachedObjectRef(new FileObjectRef(0, 0), false);
        } catch (ChecksumException e) {
            // The version carried by the checksum exception is reported, and the non-cacheable
            // flag makes the aggregator mark the object as having an invalid checksum.
            return new CachedObjectRef(new FileObjectRef(0, e.getObjectVersion()), false);
        } catch (FileNotFoundException e) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_UNREADABLE,
                    "Data file not found");
        } finally {
            if (chunkBuffer != null) {
                chunkBuffer.free();
            }
        }
    }
}
