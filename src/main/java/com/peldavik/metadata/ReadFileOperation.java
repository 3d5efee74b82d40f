/*
 * Defers a read of a named file at a log sequence number and offset, charged to a usage
 * accumulator; deliver passes the store's readFile result to onSuccess. An ErrorResponseException
 * becomes onFailure with its error response. A RetryableException becomes the request limiter's
 * overload response, so the caller gets a failure rather than the exception.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.accounting.UsageAccumulator;
import com.peldavik.proto.MRCMANAGEMENT;

/**
 * Executes the read file request and passes the result to the callback.
 *
 */
class ReadFileOperation extends RpcRequest {

    final UsageAccumulator handle;
    final ByteString fileName;
    final MRCMANAGEMENT.LogSequenceNumber sequenceNumber;
    /**
     * Passed unchanged to readFile; this class does not check its range.
     */
    final long offset;
    final MetadataRequests owner;

    ReadFileOperation(MetadataRequests owner, String requestName,
            int admittedOffset, TrackedOperation trackedOperation,
            UsageAccumulator handle, ByteString fileName,
            MRCMANAGEMENT.LogSequenceNumber sequenceNumber, long offset) {
        super(requestName, admittedOffset, trackedOperation);
        this.owner = owner;
        this.handle = handle;
        this.fileName = fileName;
        this.sequenceNumber = sequenceNumber;
        this.offset = offset;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            // The accumulator, name, sequence number and offset go to readFile, and the callback
            // receives its result as returned, without wrapping.
            callback.onSuccess(owner.store.readFile(handle, fileName, sequenceNumber, offset));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException ex) {
            // The retryable cause is dropped; only the overload response reaches the callback.
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
