/*
 * Bundles the arguments of a filtered, paged listing over a key and version range. On deliver it
 * runs the store's listFilteredFiles once with all of them and hands the result to onSuccess. The
 * credentials and the PosixPermissionGuard travel with the request and reach the store in the same
 * call as the range, while the cursor, limit, reverse flag and predicate pass through unchanged.
 * Store failures map as elsewhere in the package: an ErrorResponseException gives its own
 * response, and a RetryableException gives the limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.proto.RPC;

import java.util.function.Predicate;

class ListFilteredFiles extends RpcRequest {
    final MetadataRequests service;
    final RPC.UserCredentials credentials;
    final PosixPermissionGuard filter;
    final ByteString startKey, endKey;
    /**
     * Boxed Long versions can be null, and null is passed to the store unchanged; this class does
     * not decide what null means.
     */
    final Long startVersion, endVersion;
    final byte[] cursor;
    final int limit;
    final boolean reverse;
    final Predicate predicate;

    ListFilteredFiles(MetadataRequests service, String client, int timeoutMs,
            TrackedOperation rpc,
            RPC.UserCredentials credentials,
            PosixPermissionGuard filter, ByteString startKey, Long startVersion,
            ByteString endKey, Long endVersion, byte[] cursor, int limit,
            boolean reverse, Predicate predicate) {
        super(client, timeoutMs, rpc);
        this.service = service;
        this.credentials = credentials;
        this.filter = filter;
        this.startKey = startKey;
        this.startVersion = startVersion;
        this.endKey = endKey;
        this.endVersion = endVersion;
        this.cursor = cursor;
        this.limit = limit;
        this.reverse = reverse;
        this.predicate = predicate;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            callback.onSuccess(service.store.listFilteredFiles(credentials,
                    filter, startKey, startVersion, endKey, endVersion, cursor,
                    limit, reverse, predicate));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
