/*
 * Turns the outcome of an S3 object delete into plain success or failure on the wrapped callback.
 * A 204 status succeeds. Any other status fails with an internal-server-error response naming both
 * codes. An ENTITY_NOT_FOUND error also counts as success, so deleting an object that is already
 * gone succeeds.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.BufferedResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class S3DeleteCallback extends Callback<BufferedResponse, RPC.RPCHeader.ErrorResponse> {
    @Override
    public void onError(RPC.RPCHeader.ErrorResponse response) {
        if (response.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) {
            // Success of deletion is defined by the fact that the object does not exist
            delegate.onSuccess(null);
        } else {
            delegate.onFailure(response);
        }
    }

    @Override
    public void handle(final BufferedResponse buffered) {
        if (buffered.status == 204) {
            delegate.onSuccess(null);
        } else {
            delegate.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                    "Expected status code %d but received %d during S3 object delete",
                    204,
                    buffered.status));
        }
    }

    /**
     * Receives null on success; no response body is passed on.
     */
    final Callback delegate;
    final RemoteFileDeleter owner;

    S3DeleteCallback(RemoteFileDeleter owner, Callback delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }
}
