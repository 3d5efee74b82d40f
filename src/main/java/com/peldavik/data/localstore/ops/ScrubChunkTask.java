/*
 * Checks one byte range of one object during a scrub. doWork() calls ScrubOperation.verifyObject
 * with the file id, object number, chunk offset, chunk size and block metadata, and its return
 * value is the task's result. The same scrub operation is passed to StorageTask as owner and is
 * used here as the verifier.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.StorageDevice;
import com.peldavik.data.metadata.BlockMetadataRecord;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Verifies one chunk of an object for a scrub; the result goes to the chunk's callback, which
 * hands it to the aggregator.
 */
class ScrubChunkTask extends StorageTask {
    final ScrubOperation scrub;
    final String fileId;
    final long objectNumber;
    final long chunkOffset;
    final long chunkSize;
    final BlockMetadataRecord metadata;
    final StorageDevice fileContext;

    /**
     * chunkOffset and chunkSize select the range within the object, and the record describes the
     * object's on-disk format. The fileContext argument is only stored.
     */
    ScrubChunkTask(ScrubOperation scrub, String fileId, Callback callback, long objectNumber,
            long chunkOffset, long chunkSize, BlockMetadataRecord metadata,
            StorageDevice fileContext) {
        super(scrub, fileId, callback);
        this.scrub = scrub;
        this.fileId = fileId;
        this.objectNumber = objectNumber;
        this.chunkOffset = chunkOffset;
        this.chunkSize = chunkSize;
        this.metadata = metadata;
        this.fileContext = fileContext;
    }

    @Override
    protected Object doWork() throws ErrorResponseException {
        return scrub.verifyObject(fileId, objectNumber, chunkOffset, chunkSize, metadata);
    }

    @Override
    public long getSchedulingPriority() {
        return 0;
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public boolean isRejected() {
        return false;
    }

    @Override
    public String getDescription() {
        return "checkObject";
    }
}
