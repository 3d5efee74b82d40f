/*
 * Runs one queued CRC scrub on an executor thread and checks the chunk's blocks against their
 * stored CRCs. On a mismatch it records a scrub CRC error and completes with a zero-size reference
 * flagged false. Otherwise it completes with the chunk's remaining size, flagged true. The chunk
 * buffer is freed afterwards in every case.
 */
package com.peldavik.data.metadata;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.localstore.ops.SegmentLayout;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.CallbackRunnable;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.FILEDATAMODEL.PersistentFormat;

/** Run a CRC scrub task */
class ScrubCrcTask extends CallbackRunnable {
    final ChunkBuffer chunk;
    final BlockMetadataRecord objectLayout;
    final String fileName;
    final long objectNumber;
    final SegmentLayout crcReport;
    final Callback completion;

    final ScrubCrc scrubber;

    ScrubCrcTask(ScrubCrc scrubber, Callback future, ChunkBuffer chunk,
        BlockMetadataRecord objectLayout, String fileName, long objectNumber,
        SegmentLayout crcReport, Callback completion) {
        super(future);
        this.scrubber = scrubber;
        this.chunk = chunk;
        this.objectLayout = objectLayout;
        this.fileName = fileName;
        this.objectNumber = objectNumber;
        this.crcReport = crcReport;
        this.completion = completion;
    }

    @Override
    public void run() {
        // The count drops as soon as the task starts. This matches the decrement the rejection
        // handler makes for tasks that never start.
        ScrubCrc.scrubCrcInFlight.decrement();
        try {
            // A block's length replaces the block size for every persistent format except
            // V3_METADATA_HEADER_4K_BLOCK_LENGTH.
            int scrubResultBlockNumber =
                    ScrubCrc.computeCrc(chunk, objectLayout.getCrcType(), fileName, objectNumber, objectLayout.getBlockSizeBytes(),
                            objectLayout.getPersistentFormat() != FILEDATAMODEL.PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH);

            if (scrubResultBlockNumber != -1) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Scrub detected a CRC mismatch in object %d of file %s: Checksum mismatch in written data to object %d block %d",
                        objectNumber, fileName, objectNumber, scrubResultBlockNumber);
                // record the crc error
                crcReport.recordScrubCrcError();
                completion.onSuccess(new CachedObjectRef(new
                        FileObjectRef(0, chunk.getObjectVersion()), false));
            } else {
                completion.onSuccess(new CachedObjectRef(new
                        FileObjectRef(this.chunk.getRemaining(), this.chunk.getObjectVersion()), true));
            }
        } catch (Throwable err) {
            // Any Throwable goes to the fatal error handler rather than to the completion
            // callback.
            FatalErrorHandler.handle(err);
        } finally {
            // The chunk is freed here on every path. The completion reference therefore carries
            // only the size and version read before this point.
            this.chunk.free();
        }
    }
}
