/*
 * Wraps one store call keyed by a key and a numeric id and reports its return value through the
 * callback. deliver runs updateConvertedEncrEcBlocksTime synchronously and passes its result to
 * onSuccess. It maps the two checked failures: an ErrorResponseException forwards its own error
 * response, while a RetryableException becomes the limiter's generic overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

class CountRecords extends RpcRequest {

    final MetadataRequests service;
    final ByteString key;
    final long id;

    CountRecords(MetadataRequests service, String clientId, int timeoutMs,
            TrackedOperation rpc, ByteString key, long id) {
        super(clientId, timeoutMs, rpc);
        this.service = service;
        this.key = key;
        this.id = id;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            callback.onSuccess(service.store.updateConvertedEncrEcBlocksTime(key, id));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
