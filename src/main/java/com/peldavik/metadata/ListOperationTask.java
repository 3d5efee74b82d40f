/*
 * Runs one page of a listing as an RPC task. It reads up to batchSize entries from the request's
 * handler at the request's cursor and moves the request's cursor, more-flag and revision count
 * forward. It then hands the entries to the callback as an unmodifiable list. A retryable database
 * exception is not retried here; it is reported as an overload error response.
 */
package com.peldavik.metadata;

import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

import java.util.Collections;

/**
 * Reads the next batch of a listing request and delivers its entries.
 * */
class ListOperationTask extends RpcRequest {
    final int batchSize;
    final FileListingRequest request;

    ListOperationTask(FileListingRequest request, String queue, int priority, TrackedOperation trackedRequest, int batchSize) {
        super(queue, priority, trackedRequest);
        this.request = request;
        this.batchSize = batchSize;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            ReadBatch batch = request.handler.readBatch(request.prefix, request.cursor, request.hasMore, batchSize, request.reverse);
            request.cursor = batch.getResumeKey();
            // A null resume key means the listing is exhausted, so hasMore becomes false.
            request.hasMore = batch.getResumeKey() != null;
            request.lastRevision += batch.getDroppedCount();
            callback.onSuccess(Collections.unmodifiableList(batch.getItems()));
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
