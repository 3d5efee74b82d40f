/*
 * Performs one path lookup through the store: deliver calls resolvePath with the key, the
 * secondary key and a version, and passes whatever it returns to onSuccess. An
 * ErrorResponseException reports the store's own error response. A RetryableException is reported
 * instead as the limiter's overload response, so a busy store looks to the caller like local
 * overload.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

class LookupEntry extends RpcRequest {

    final MetadataRequests service;
    final ByteString key, secondaryKey;
    final Long version;

    LookupEntry(MetadataRequests service, String clientId, int timeoutMs,
            TrackedOperation rpc, ByteString key, ByteString secondaryKey, Long version) {
        super(clientId, timeoutMs, rpc);
        this.service = service;
        this.key = key;
        this.secondaryKey = secondaryKey;
        this.version = version;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            callback.onSuccess(service.store.resolvePath(key, secondaryKey, version));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
