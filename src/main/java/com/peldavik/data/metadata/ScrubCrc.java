package com.peldavik.data.metadata;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.Storage;
import com.peldavik.bridge.NativeCrc;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.localstore.ops.SegmentLayout;
import com.peldavik.foundation.Checksums;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge2;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.STORAGESERVICE.BlockMetadata;
import com.peldavik.proto.Storage.FileVersionMetadata.CrcType;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Execute CRC computations in an isolated manager that can
 * execute CRC computation with a limited number of threads.
 */
public class ScrubCrc {

    private static final Counter3 crcsComputed = new Counter3("/osd/storage/crcs_computed",
            Metrics.MetricDescription.Unit.NO_UNIT, "Total crc computations");
    private static final Counter3 crcsComputedBytes = new Counter3("/osd/storage/crcs_computed_bytes",
            Metrics.MetricDescription.Unit.NO_UNIT, "Total bytes checksummed");
    private static final IntegerConstant crcThreadCount = new IntegerConstant("data.scrub.crcThreadCount",
            1);
    private static final IntegerConstant crcThreadQueueLength = new IntegerConstant("data.scrub.crcThreadQueueLength",
            10_000);
    // used by the scrub task and the rejection handler
    static
    final Gauge2 scrubCrcInFlight = new Gauge2("/osd/storage/scrub_crc_in_flight",
            Metrics.MetricDescription.Unit.NO_UNIT, "Scrub CRC computations queued or being processed");
    static final Counter3 scrubCrcRejected = new Counter3("/osd/storage/scrub_crc_rejected",
            Metrics.MetricDescription.Unit.NO_UNIT, "Scrub CRC computations rejected due to queue overflow");

    /**
     * A fixed-size pool with a bounded, fair queue. Once the queue is full, new scrubs go to
     * CrcRejectionHandler instead of blocking the caller.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(
            crcThreadCount.get(),
            crcThreadCount.get(),
            5000L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue(crcThreadQueueLength.get(), true /* fair ordering */),
            new CrcRejectionHandler(this));

    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Compute the CRC over the given buffer.
     *
     * @param chunk
     *            A chunk buffer with a list of block meta data.
     * @param crcType
     *            The algorithm to use.
     * @param fileName
     *            The file name the data belongs to (for logging purposes).
     * @param objectNumber
     *            The object number (for logging purposes).
     * @param blockSize
     *            The block size to use when looking through chunks.
     * @param checkBlockIsLength
     *            If true, a block's length replaces the block size.
     * @return The block number with the mismatching CRC, otherwise -1.
     */
    public static int computeCrc(ChunkBuffer chunk,
            Storage.FileVersionMetadata.CrcType crcType,
            String fileName, long objectNumber,
            int blockSize, boolean checkBlockIsLength) {
        return computeCrc(chunk.getBuffer(), chunk.getBlockMetadata(), crcType, fileName, objectNumber, blockSize,
                checkBlockIsLength);
    }

    /**
     * Compute the CRC over the given buffer.
     *
     * @param objectWrite
     *            The object write metadata.
     * @param buffer
     *            The data in the buffer.
     * @param crcType
     *            The algorithm to use.
     * @param location
     *            The file name the data belongs to (for logging purposes) .
     * @param blockSize
     *            The block size to use when looking through chunks.
     * @param checkBlockIsLength
     *            If true, a block's length replaces the block size.
     * @return The block number with the mismatching CRC, otherwise -1.
     */
    public static int computeCrc(ObjectWrite objectWrite,
            ReusableBuffer buffer,
            Storage.FileVersionMetadata.CrcType crcType,
            String location,
            int blockSize, boolean checkBlockIsLength) {
        crcsComputed.increment();
        crcsComputedBytes.add(buffer.limit());

        int bufferPos = 0;
        int crc = 0;
        int startOfData = buffer.position();
        // Once a block with an offset is seen, the remaining blocks are read one after another
        // from startOfData and no longer by their block slot.
        boolean partialPreceding = false; // we have a partial initial block
        for (BlockState block : objectWrite) {
            assert block.getNumber() >= 0;
            // Padding blocks hold a slot in the buffer but have no CRC to check.
            if (block.isPadding()) {
                bufferPos++;
                continue;
            }
            if (!partialPreceding && block.hasOffset()) {
                partialPreceding = true;
                // The partial data starts at the slot of the first offset block, counted from the
                // buffer position.
                startOfData = buffer.position() + bufferPos * blockSize;
            }
            if (partialPreceding) {
                // compute checksum only on actual part
                int actBlockLength = blockSize - (block.hasOffset() ? block.getOffset() : 0);
                if (buffer.limit() < startOfData + actBlockLength) {
                    actBlockLength = buffer.limit() - startOfData;
                }
                switch (crcType) {
                case JAVA_CRC32:
                    crc = Checksums.crc32(buffer, startOfData, actBlockLength);
                    break;
                case CRC_32_ISCSI:
                    // The iSCSI CRC is computed natively over the backing buffer.
                    crc = NativeCrc.a(buffer.getBuffer(), startOfData, actBlockLength);
                    break;
                case CHECKSUMS_DISABLED:
                    // With checksums disabled, no block is checked and -1 is returned at once.
                    return -1; // no check
                default:
                    throw new IllegalArgumentException("Unknown CRC type " + crcType + ".");
                }
                // The next partial block continues right after the bytes just hashed.
                startOfData += actBlockLength;
            } else {
                int actBlockLength = blockSize;
                // The recorded length replaces the block size only when the caller asks for it and
                // the block has a length.
                if (checkBlockIsLength && block.hasLength()) {
                    actBlockLength = block.getLength();
                }
                switch (crcType) {
                case JAVA_CRC32:
                    crc = Checksums.crc32OfBlock(bufferPos, actBlockLength, blockSize, buffer);
                    break;
                case CRC_32_ISCSI:
                    crc = NativeCrc.a(bufferPos, actBlockLength, blockSize, buffer.getBuffer());
                    break;
                case CHECKSUMS_DISABLED:
                    return -1; // no check
                default:
                    throw new IllegalArgumentException("Unknown CRC type " + crcType + ".");
                }
            }
            if (block.getCrc() != crc) {
                Logging.logMessage(Logging.LEVEL_WARN, buffer, "CRC mismatch f:%s o:%d b:%d expected:%d actual:%d bs:%d crcType:%s dataLength:%d numBlocks:%d",
                        location, objectWrite.getObjectNumber(), block.getNumber(),
                        block.getCrc(), crc, blockSize, crcType, buffer.remaining(), objectWrite.size());
                // Stops at the first mismatch and returns that block's number. Later blocks are
                // not checked.
                return block.getNumber();
            }
            // bufferPos counts block slots, padding blocks included, so the slot index can differ
            // from the block number.
            bufferPos++;
        }
        return -1;
    }

    /**
     * Compute the CRC over the given buffer.
     *
     * @param buffer
     *            The data.
     * @param bmds
     *            The (CRC) meta data.
     * @param crcType
     *            The algorithm to use.
     * @param fileName
     *            The file name the data belongs to (for logging purposes).
     * @param objectNumber
     *            The object number (for logging purposes).
     * @param blockSize
     *            The block size to use when looking through chunks.
     * @param checkLengthIsAllocUnit
     *            If true, a block's length replaces the block size.
     * @return The block number with the mismatching CRC, otherwise -1.
     */
    public static int computeCrc(ReusableBuffer buffer,
            List<STORAGESERVICE.BlockMetadata> bmds,
            Storage.FileVersionMetadata.CrcType crcType, String fileName, long objectNumber, int blockSize,
            boolean checkLengthIsAllocUnit) {
        crcsComputed.increment();
        crcsComputedBytes.add(buffer.limit());

        int bufferPos = 0;
        int crc = 0;
        // Same walk as the ObjectWrite variant, but driven by protobuf metadata.
        int startOfData = buffer.position();
        boolean partialPreceding = false; // we have a partial initial block
        for (STORAGESERVICE.BlockMetadata bmd : bmds) {
            assert bmd.hasBlockNumber();
            if (bmd.getPaddingBlock()) {
                bufferPos++;
                continue;
            }
            if (!partialPreceding && bmd.hasBlockOffset()) {
                partialPreceding = true;
                startOfData = buffer.position() + bufferPos * blockSize;
            }
            // A data block without a CRC counts as a mismatch and is reported by its block number.
            if (!bmd.hasCrc()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, null, "Encountered block without CRC %d", bmd.getBlockNumber());
                return bmd.getBlockNumber();
            }

            if (partialPreceding) {
                // compute checksum only on actual part
                int actBlockLength = blockSize - bmd.getBlockOffset();
                if (buffer.limit() < startOfData + actBlockLength) {
                    actBlockLength = buffer.limit() - startOfData;
                }
                switch (crcType) {
                case JAVA_CRC32:
                    crc = Checksums.crc32(buffer, startOfData, actBlockLength);
                    break;
                case CRC_32_ISCSI:
                    crc = NativeCrc.a(buffer.getBuffer(), startOfData, actBlockLength);
                    break;
                case CHECKSUMS_DISABLED:
                    return -1; // no check
                default:
                    throw new IllegalArgumentException("Unknown CRC type " + crcType + ".");
                }
                startOfData += actBlockLength;
            } else {
                int actBlockLength = blockSize;
                // A block length of 0 means none is recorded, so the block size is used.
                if (checkLengthIsAllocUnit && bmd.getBlockLength() > 0) {
                    actBlockLength = bmd.getBlockLength();
                }
                switch (crcType) {
                case JAVA_CRC32:
                    crc = Checksums.crc32OfBlock(bufferPos, actBlockLength, blockSize, buffer);
                    break;
                case CRC_32_ISCSI:
                    crc = NativeCrc.a(bufferPos, actBlockLength, blockSize, buffer.getBuffer());
                    break;
                case CHECKSUMS_DISABLED:
                    return -1; // no check
                default:
                    throw new IllegalArgumentException("Unknown CRC type " + crcType + ".");
                }
            }
            if (bmd.getCrc() != crc) {
                Logging.logMessage(Logging.LEVEL_WARN, buffer, "CRC mismatch f:%s o:%d b:%d expected: %d; actual: %d; bs: %d",
                        fileName, objectNumber, bmd.getBlockNumber(), bmd.getCrc(), crc, blockSize);
                return bmd.getBlockNumber();
            }
            bufferPos++;
        }
        return -1;
    }

    /**
     * Check CRC asynchronously on the checksum computation queue.
     *
     * @param fileName
     *            The file name the data belongs to (for logging purposes).
     * @param objectNumber
     *            The object number.
     * @param objectLayout
     *            Block size, CRC type and format of the object.
     * @param buffer
     *            The data to checksum with its block metadata.
     * @param qpsCounter
     *            Storage metrics to update on a CRC error.
     * @param future
     *            A callback that receives the scrub result, or an exception
     *            if the queue is full.
     */
    public void scheduleScrub(String fileName, long objectNumber, BlockMetadataRecord objectLayout,
            ChunkBuffer buffer,
            SegmentLayout qpsCounter, Callback future) {
        // The counter is raised before execute because both the task and the rejection handler
        // decrement it.
        scrubCrcInFlight.increment();
        // future is passed both as the CallbackRunnable callback used on rejection and as the
        // completion callback.
        executor.execute(new ScrubCrcTask(this, future, buffer, objectLayout, fileName, objectNumber, qpsCounter, future));
    }

}
