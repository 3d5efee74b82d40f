/*
 * Has the same shape as LookupEntry, but deliver calls resolveLinkPath instead of resolvePath and
 * passes its return value to onSuccess unchanged. An ErrorResponseException forwards its own error
 * response, and a RetryableException becomes the limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

class LookupTarget extends RpcRequest {

    final MetadataRequests service;
    final ByteString key, secondaryKey;
    /**
     * Boxed so that a caller can pass null; the value reaches resolveLinkPath without any check
     * here.
     */
    final Long version;

    LookupTarget(MetadataRequests service, String clientId, int timeoutMs,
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
            callback.onSuccess(service.store.resolveLinkPath(key, secondaryKey, version));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
