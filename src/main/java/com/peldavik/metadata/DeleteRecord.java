/*
 * Runs the store's clearFileError for a key and an id and, since that call returns nothing,
 * completes the callback with a null result. Failures follow the package's usual mapping: an
 * ErrorResponseException reports the store's own error response, and a RetryableException is
 * reported as the limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

class DeleteRecord extends RpcRequest {

    final MetadataRequests service;
    final ByteString key;
    final long id;

    DeleteRecord(MetadataRequests service, String clientId, int timeoutMs,
            TrackedOperation rpc, ByteString key, long id) {
        super(clientId, timeoutMs, rpc);
        this.service = service;
        this.key = key;
        this.id = id;
    }

    @Override
    public void deliver(Callback callback) {
        // onSuccess is called only after clearFileError returns without throwing.
        try {
            service.store.clearFileError(key, id);
            // Callers get null on success, so they can tell success from failure but cannot read
            // back any state.
            callback.onSuccess(null);
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
