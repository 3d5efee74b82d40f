/*
 * A queued RPC request that records a volume's last scrub timestamp in the metadata store. deliver
 * does not complete the callback itself: it hands the caller's callback to
 * store.setLastScrubTimestamp, which reports the outcome.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

class AcquireCall extends RpcRequest {

    final ByteString volumeId;
    final long lastScrubTimestamp;
    final MetadataRequests service;

    AcquireCall(MetadataRequests service, String name, int priority,
                TrackedOperation trackedOperation, ByteString volumeId,
                long lastScrubTimestamp) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.volumeId = volumeId;
        this.lastScrubTimestamp = lastScrubTimestamp;
    }


    @Override
    public void deliver(Callback delegateCallback) {
        try {
            service.store.setLastScrubTimestamp(volumeId, lastScrubTimestamp,
                    delegateCallback);
        } catch (RetryableException exception) {
            // Only a RetryableException thrown before the store takes over is handled here; it
            // becomes the limiter's overload response rather than reaching the client as a
            // database error.
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
