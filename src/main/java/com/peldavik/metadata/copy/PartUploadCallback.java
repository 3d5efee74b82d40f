/*
 * Checks each finished S3 part job before passing it on. A result that carries an S3 part upload
 * response is recorded in the copy's uploadedParts, which buildCompleteXml later lists. Results
 * without one pass through unrecorded.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.COPYWORKER.CopyResult.S3PartUploadResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.s3.S3Config;

class PartUploadCallback extends Callback {
    final S3MultipartCopy owner;
    final Callback downstream;
    PartUploadCallback(S3MultipartCopy copy, Callback next) {
        owner=copy;
        downstream=next;
    }
    public void reportError(RPC.RPCHeader.ErrorResponse error) {
        downstream.onFailure(error);
    }
    public void onPartUploaded(COPYWORKER.CopyResult result) {
        if (result.hasS3PartUploadResponse()) {
            COPYWORKER.CopyResult.S3PartUploadResponse response
            = result.getS3PartUploadResponse();
            UploadedPart p = new UploadedPart();
            p.etag = response.getEtag();
            p.partNumber = response.getPartNumber();

            // A part needs a non-empty ETag and a number from 1 to S3Config.MAX_PART_NUMBER. Part
            // number 0 or an empty ETag, for example, fails the part, which is then neither
            // recorded nor reported as a success.
            if (Strings.isNullOrEmpty(p.etag)
                    || p.partNumber < 1
                    || p.partNumber > S3Config.MAX_PART_NUMBER.get()) {
                downstream.onFailure(ErrorResponses.invalidArguments(
                        "Unexpected S3 part upload response (part number: "
                        + p.partNumber + ", etag: " + p.etag + ")"));
                return;
            }
            // uploadedParts compares part numbers only, so a second response with the same number
            // is not added and the first ETag is kept.
            owner.uploadedParts.add(p);
        }

        downstream.onSuccess(result);
    }
    @Override
    public void handle(Object result) {
        onPartUploaded((COPYWORKER.CopyResult) result);
    }
    @Override
    public void onError(Object error) {
        reportError((RPC.RPCHeader.ErrorResponse) error);
    }
}
