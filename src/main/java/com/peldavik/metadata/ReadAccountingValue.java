/*
 * Hands a key, an int index and a version to the store's cleanupFileIdIndex in a single call and
 * reports its return value through onSuccess. Unlike the lookup requests, the version here is a
 * primitive long, so a value is always supplied. An ErrorResponseException is forwarded as its own
 * error response, and a RetryableException becomes the limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

class ReadAccountingValue extends RpcRequest {
    final MetadataRequests service;
    final ByteString key;
    final int index;
    final long version;

    ReadAccountingValue(MetadataRequests service, String clientId,
            int timeoutMs, TrackedOperation rpc,
            ByteString key, int index, long version) {
        super(clientId, timeoutMs, rpc);
        this.service = service;
        this.key = key;
        this.index = index;
        this.version = version;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            callback.onSuccess(service.store.cleanupFileIdIndex(key, index, version));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
