/*
 * Finishes one branch of a fan-in: when the awaited step succeeds, it replaces the file's entry
 * with its remote stub inside the shared session and reports success. Errors from the upstream
 * step and from the replacement both reach the fan-in as onFailure.
 */
package com.peldavik.metadata;

import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.FanInCallback;
import com.peldavik.metadata.ops.ForgottenFile;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

class ApplyMetadataCallback extends Callback<Void, ErrorResponse> {
    final ForgottenFile fileMeta;
    final AccessSession transaction;
    final FanInCallback callback;
    final MetadataLowLevelService owner;

    ApplyMetadataCallback(MetadataLowLevelService owner, ForgottenFile fileMeta, AccessSession transaction,
            FanInCallback callback) {
        this.owner = owner;
        this.fileMeta = fileMeta;
        this.transaction = transaction;
        this.callback = callback;
    }

    @Override
    public void handle(Void in) {
        try {
            // The replacement is written through the caller's session; this class never commits
            // it.
            owner.forgetHandler.replaceWithStubById(fileMeta.getFileId(), fileMeta.getRemoteStub(), transaction);
            callback.onSuccess(null);
        } catch (Exception e) {
            // the session throws ErrorResponseException and RetryableException undeclared
            if (e instanceof ErrorResponseException) {
                callback.onFailure(((ErrorResponseException) e).getErrorResponse());
            } else if (e instanceof RetryableException) {
                // A retryable conflict carries no detail of its own, so the fan-in gets the empty
                // error response instead.
                callback.onFailure(ErrorResponses.getEmptyResponse());
            } else {
                throw e;
            }
        }

    }

    @Override
    public void onError(ErrorResponse error) {
        callback.onFailure(error);
    }
}
