/*
 * Wraps an apply-update request so it can run later through deliver, which asks the owner's store
 * to apply the update for a named file between two log sequence numbers. The outcome goes to a
 * callback. Success carries null. A store error response is passed on as the failure. A retryable
 * store failure is reported as the request limiter's overload response instead of being retried
 * here.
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
 * Applies an update and reports the outcome to the callback.
 *
 */
class ApplyUpdateOperation extends RpcRequest {

    final UsageAccumulator handle;
    final ByteString fileName;
    final MRCMANAGEMENT.LogSequenceNumber sequenceNumber;
    final MRCMANAGEMENT.LogSequenceNumber nextSequenceNumber;
    final MetadataRequests owner;

    ApplyUpdateOperation(MetadataRequests owner, String requestName, int admittedOffset,
            TrackedOperation trackedOperation,
            UsageAccumulator handle,
            ByteString fileName,
            MRCMANAGEMENT.LogSequenceNumber sequenceNumber, MRCMANAGEMENT.LogSequenceNumber nextSequenceNumber) {
        super(requestName, admittedOffset, trackedOperation);
        this.owner = owner;
        this.handle = handle;
        this.fileName = fileName;
        this.sequenceNumber = sequenceNumber;
        this.nextSequenceNumber = nextSequenceNumber;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            owner.store.applyUpdate(handle, fileName, sequenceNumber, nextSequenceNumber);
            // Reached only when applyUpdate returns without throwing; no result value is passed
            // on.
            callback.onSuccess(null);
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException ex) {
            // The retryable cause itself is not forwarded; the callback gets only the shared
            // overload response.
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
