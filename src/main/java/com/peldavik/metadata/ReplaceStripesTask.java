/*
 * Request built by MetadataRequests.replaceStripes that replaces a stripe's contents in the
 * owner's MetadataStore. key is the volume id bytes, id the stripe id, secondId the generation,
 * and stripes the collection the caller passed.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

import java.util.Collection;

class ReplaceStripesTask extends RpcRequest {
        final ByteString key;
        final long id;
        final long secondId;
        final Collection stripes;
        final MetadataRequests owner;

        ReplaceStripesTask(MetadataRequests owner, String requester, int taskPriority,
                           TrackedOperation operation, ByteString key, long id, long secondId,
                           Collection stripes) {
            super(requester, taskPriority, operation);
            this.owner = owner;
            this.key = key;
            this.id = id;
            this.secondId = secondId;
            this.stripes = stripes;
        }

        @Override
        public void deliver(Callback callback) {
            // The store receives the callback and completes it itself; this method only maps a
            // RetryableException to the limiter's overload response.
            try {
                owner.store.replaceStripes(key, id, secondId, stripes, callback);
            } catch (RetryableException e) {
                callback.onFailure(LocalRequestLimiter.overloadResponse());
            }
        }
}
