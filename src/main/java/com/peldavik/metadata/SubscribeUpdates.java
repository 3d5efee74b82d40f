/*
 * Opens an update subscription in the store for a key, an id and a set of types. The caller's
 * callback is wrapped in an UpdateStreamObserver, which converts each streamed message. The store,
 * not deliver, completes the callback through that observer. The only error reported here is a
 * RetryableException thrown while subscribing, which becomes the limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;

import java.util.Set;

class SubscribeUpdates extends RpcRequest {
    final MetadataRequests service;
    final ByteString key;
    final long id;
    final Set types;

    SubscribeUpdates(MetadataRequests service, String clientId, int timeoutMs,
            TrackedOperation rpc, ByteString key, long id, Set types) {
        super(clientId, timeoutMs, rpc);
        this.service = service;
        this.key = key;
        this.id = id;
        this.types = types;
    }

    @Override
    public void deliver(final Callback callback) {
        try {
            service.store.subscribeUpdates(key, id, types,
                    new UpdateStreamObserver(this, callback));
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
