/*
 * Carries the arguments of one stripe update and, when deliver is called, hands them to the
 * metadata store's applyStripeUpdate together with the caller's callback, so the store itself
 * reports success or failure. A RetryableException thrown before the store takes the call over is
 * reported instead as the limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

class ApplyStripeUpdate extends RpcRequest {

    final MetadataRequests service;
    final ByteString key;
    final long offset, length;
    final int stripeIndex;
    final long startBlock, endBlock;

    ApplyStripeUpdate(MetadataRequests service, String clientId, int timeoutMs,
            TrackedOperation rpc,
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
            // The callback is handed on rather than completed here, so this path never calls
            // onSuccess itself.
            service.store.applyStripeUpdate(key, offset, length, stripeIndex, startBlock,
                    endBlock, callback);
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
