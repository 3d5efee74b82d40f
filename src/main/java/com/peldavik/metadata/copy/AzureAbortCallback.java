/*
 * Receives the result of the empty block-list PUT that AzureBlockUpload sends on cancellation.
 * Transport errors and unexpected statuses go to the upload's onPartError, which counts and logs
 * the failed cancellation.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.BufferedResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class AzureAbortCallback extends Callback {
    final AzureBlockUpload owner;
    AzureAbortCallback(AzureBlockUpload upload) {
        owner=upload;
    }
    public void reportError(RPC.RPCHeader.ErrorResponse error) {
        owner.onPartError(error);
    }
    public void onCommitResponse(BufferedResponse response) {
        // Azure answers a stored block list with 201 Created.
        if (response.status != 201) {
            // Any status other than 201 counts as failed. A null error means there is no cause to
            // include in the log.
            owner.onPartError(null);
        }
    }
    @Override
    public void handle(Object result) {
        onCommitResponse((BufferedResponse) result);
    }
    @Override
    public void onError(Object error) {
        reportError((RPC.RPCHeader.ErrorResponse) error);
    }
}
