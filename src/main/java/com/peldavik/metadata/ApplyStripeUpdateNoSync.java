/*
 * Has the same request shape as ApplyStripeUpdate, but deliver calls applyStripeUpdateWithSync
 * with its flag fixed to false. The callback goes to the store, which completes it. Only a
 * RetryableException is caught here, and it is reported as the limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

class ApplyStripeUpdateNoSync extends RpcRequest {

    final MetadataRequests service;
    final ByteString key;
    final long offset, length;
    final int stripeIndex;
    final long startBlock, endBlock;

    ApplyStripeUpdateNoSync(MetadataRequests service, String clientId,
            int timeoutMs, TrackedOperation rpc,
            ByteString key, long offset, long length, int stripeIndex,
            long startBlock, long endBlock) {
        super(clientId, timeoutMs, rpc);
        this.service = service;
        this.key = key;
        this.offset = offset;
        this.length = length;
        this.stripeIndex = stripeIndex;
        this.startBlock = startBlock;
        this.endBlock = endBlock;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            // The false literal is the sync argument, and every request of this class sends it
            // unchanged.
            service.store.applyStripeUpdateWithSync(key, offset, length, stripeIndex, startBlock,
                    endBlock, false, callback);
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
