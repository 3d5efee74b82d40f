/*
 * Receives the result of the DELETE that aborts an S3 multipart upload and passes any failure to
 * the owning S3MultipartCopy's onPartError, which counts and logs it.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.BufferedResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class AbortCallback extends Callback {
    final S3MultipartCopy owner;
    AbortCallback(S3MultipartCopy copy) {
        owner=copy;
    }
    public void reportError(RPC.RPCHeader.ErrorResponse error) {
        owner.onPartError(error);
    }
    public void onDeleteResponse(BufferedResponse response) {
        // S3 answers a successful abort with 204 No Content.
        if (response.status != 204) {
            // Any other status counts as failed, even 200. A null error tells the owner there is
            // no cause to log.
            owner.onPartError(null);
        }
    }
    @Override
    public void handle(Object result) {
        onDeleteResponse((BufferedResponse) result);
    }
    @Override
    public void onError(Object error) {
        reportError((RPC.RPCHeader.ErrorResponse) error);
    }
}
