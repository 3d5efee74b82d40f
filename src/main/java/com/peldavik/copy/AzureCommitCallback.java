/*
 * Turns the reply to an Azure multipart commit into a plain result on a wrapped callback. The
 * wrapped callback sees only onSuccess with null or onFailure with an error response.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.BufferedResponse;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

class AzureCommitCallback extends Callback {

    final Callback delegate;

    AzureCommitCallback(final Callback delegate) {
        this.delegate = delegate;
    }

    public void onResponse(final BufferedResponse response) {
        // 201 Created
        if (response.status == 201) {
            delegate.onSuccess(null);
        } else {
            delegate.onFailure(ErrorResponses.getErrorResponse(
                    RPC.ErrorType.INTERNAL_SERVER_ERROR, "Received unexpected http status " + response.status
                            + " for Azure multipart commit"));
        }
    }

    public void handleError(final RPC.RPCHeader.ErrorResponse errorResponse) {
        delegate.onFailure(errorResponse);
    }

    @Override
    public void handle(final Object result) {
        onResponse((BufferedResponse) result);
    }

    @Override
    public void onError(final Object error) {
        handleError((RPC.RPCHeader.ErrorResponse) error);
    }
}
