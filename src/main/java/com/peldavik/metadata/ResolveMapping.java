/*
 * Asks the store's resolveExternalLocation to map a key and a value, and completes the callback
 * with the result. Only ErrorResponseException is caught and forwarded as its error response; any
 * other exception leaves deliver without touching the callback.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.RpcRequest;

class ResolveMapping extends RpcRequest {

    final MetadataRequests service;
    final ByteString key, value;

    ResolveMapping(MetadataRequests service, String clientId, int timeoutMs,
            TrackedOperation rpc,
            ByteString key, ByteString value) {
        super(clientId, timeoutMs, rpc);
        this.service = service;
        this.key = key;
        this.value = value;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            callback.onSuccess(service.store.resolveExternalLocation(key, value));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        }
    }
}
