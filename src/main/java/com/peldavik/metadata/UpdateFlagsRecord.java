/*
 * Passes a key, a boolean, an int mode and a byte payload to the store's cleanupDirTreeIndex and
 * returns its result through onSuccess. The payload array is stored by reference, so a caller that
 * changes it before deliver runs changes what the store sees. An ErrorResponseException maps to
 * its own error response, and a RetryableException to the limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

class UpdateFlagsRecord extends RpcRequest {

    final MetadataRequests service;
    final ByteString key;
    final boolean enabled;
    final int mode;
    final byte[] payload;

    UpdateFlagsRecord(MetadataRequests service, String clientId, int timeoutMs,
            TrackedOperation rpc,
            ByteString key, boolean enabled, int mode, byte[] payload) {
        super(clientId, timeoutMs, rpc);
        this.service = service;
        this.key = key;
        this.enabled = enabled;
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            callback.onSuccess(service.store.cleanupDirTreeIndex(key, enabled, mode, payload));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
