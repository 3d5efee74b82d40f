/*
 * Receives the upload id from S3InitiateMultipartTask and records it with finishS3PartCopy under
 * the same destinationPath and uploadIdKey() that start() reads when it looks for an upload to
 * resume. It then creates and submits the part jobs. Initiation errors fail the whole copy through
 * its callback.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

class InitiateCallback extends Callback {
    final S3MultipartCopy owner;
    InitiateCallback(S3MultipartCopy copy) {
        owner=copy;
    }
    public void onUploadIdReceived(String uploadId) {
        try {
            owner.setUploadId(uploadId);
            // The id is persisted before any part is submitted. If persisting throws, the copy
            // fails with an I/O error and no parts are started.
            owner.config.finishS3PartCopy(owner.destinationPath,
                    owner.uploadIdKey(), Clock.currentTimeMillis(), uploadId);
            owner.setUploadIdAndResume(uploadId);
        } catch (ErrorResponseException e) {
            owner.callback.onFailure(ErrorResponses.ioError(
                    "Encountered error while initiating S3 multipart upload due to: "
                            + e.getMessage()));
        }
    }
    public void reportError(RPC.RPCHeader.ErrorResponse error) {
        owner.callback.onFailure(error);
    }
    @Override
    public void handle(Object result) {
        onUploadIdReceived((String) result);
    }
    @Override
    public void onError(Object error) {
        reportError((RPC.RPCHeader.ErrorResponse) error);
    }
}
