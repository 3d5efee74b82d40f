/*
 * Routes the result of reading one chunk: results without an object reference or source go
 * straight to the shared aggregator, while results with a source are handed to the scrubber for
 * checking with the device handle, and the aggregator receives the scrubber's outcome. Errors go
 * to the aggregator unchanged, so each chunk reaches the aggregator through exactly one of these
 * paths.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.proto.RPC;
import com.peldavik.data.metadata.BlockMetadataRecord;
import com.peldavik.data.metadata.CachedObjectRef;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/** Handles the result of checking one chunk of an object. */
class ScrubResultCallback extends Callback<CachedObjectRef, RPC.RPCHeader.ErrorResponse> {

    final ScrubOperation scrub;

    final ScrubAggregateCallback aggregator;
    final String fileId;
    final long objectNumber;
    final BlockMetadataRecord metadata;
    final StorageDevice fileContext;

    ScrubResultCallback(ScrubOperation dispatcher, ScrubAggregateCallback aggregator,
            String fileId, long objectNumber,
            BlockMetadataRecord metadata, StorageDevice fileContext) {
        this.scrub = dispatcher;
        this.aggregator = aggregator;
        this.fileId = fileId;
        this.objectNumber = objectNumber;
        this.metadata = metadata;
        this.fileContext = fileContext;
    }

    @Override
    public void handle(CachedObjectRef result) {
        if (result.objectRef == null
                || result.objectRef.source == null) {
            // Don't schedule scrubbing but pass on the result.
            aggregator.onSuccess(result);
        } else {
            // The aggregator is the scrubber's callback, so the chunk is counted only when the
            // scrubber reports back.
            scrub.scrubber.scheduleScrub(fileId, objectNumber, metadata, result.objectRef.source,
                    fileContext.getChunkStore().getDeviceHandle(), aggregator);
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse result) {
        aggregator.onFailure(result);
    }
}
