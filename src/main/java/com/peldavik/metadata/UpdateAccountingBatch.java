/*
 * Sends a key, an offset range and two item lists to the store's removeCatchUpRequired, which
 * returns nothing, and completes the callback with null once that call returns. An
 * ErrorResponseException is forwarded as its own error response, and a RetryableException as the
 * limiter's overload response. In every case the callback is completed only after the store call
 * has finished or thrown.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

import java.util.List;

class UpdateAccountingBatch extends RpcRequest {

    final MetadataRequests service;
    final ByteString key;
    final long startOffset, endOffset;
    /**
     * The raw List types carry no element type. The constructor keeps the caller's list
     * references, and deliver passes those same objects on to the store.
     */
    final List addedItems, removedItems;

    UpdateAccountingBatch(MetadataRequests service, String clientId,
            int timeoutMs, TrackedOperation rpc,
            ByteString key, long startOffset, long endOffset,
            List addedItems, List removedItems) {
        super(clientId, timeoutMs, rpc);
        this.service = service;
        this.key = key;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.addedItems = addedItems;
        this.removedItems = removedItems;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            service.store.removeCatchUpRequired(key, startOffset, endOffset, addedItems,
                    removedItems);
            callback.onSuccess(null);
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
