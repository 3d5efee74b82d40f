/*
 * Classifies a DELETE on an object by its query parameters. An upload ID means aborting a
 * multipart upload. Tagging and any other value-less parameter are refused as not implemented.
 * Everything else is a plain object delete, unless an MFA header is present. The constructor fixes
 * the action and upload ID, and drains any body only after the request has been classified.
 */
package com.peldavik.s3.acl2;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.request.RequestContext;

/**
 * Request to delete an object.
 *
 */
public class DeleteObjectRequest extends WriteRequestBase {

    private final DeleteObjectAction action;

    // action == AbortMultipartUpload
    private final String uploadId;

    public DeleteObjectRequest(RequestContext request) throws S3Exception {
        super(request);
        // The target path is resolved from the version ID parameter before the action is chosen.
        this.objectMetadata = request.getBucket().objectPathFor(request.getHeader(QueryParameter.VERSION_ID));
        if (request.hasHeader(QueryParameter.UPLOAD_ID)) {
            this.action = DeleteObjectAction.AbortMultipartUpload;
            this.uploadId = request.getHeader(QueryParameter.UPLOAD_ID);
            // Aborting acts on an upload, so the resolved path is expected to carry no version ID.
            assert !objectMetadata.hasVersionId();
        } else if (request.hasHeader(QueryParameter.TAGGING)) {
            this.action = DeleteObjectAction.DeleteObjectTagging;
            this.uploadId = null;
            throw new S3Exception(S3ErrorCode.NotImplemented);
        } else if (request.findHeaderWithoutValue() != null) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: DELETE object %s with operation %s by %s",
                    request.getBucket(), request.findHeaderWithoutValue(), request.getBody());
            throw new S3Exception(S3ErrorCode.NotImplemented);
        } else {
            this.action = DeleteObjectAction.DeleteObject;
            this.uploadId = null;
            // The MFA header is checked only for a plain delete, and it is refused as not
            // implemented.
            if (request.getHeaderNames().contains("x-amz-mfa")) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: DELETE object %s with query 'x-amz-mfa'",
                        request.getBucket());
                throw new S3Exception(S3ErrorCode.NotImplemented);
            }
        }
        // Reached only when no branch threw, so a refused request leaves its body unread here.
        request.drainUnexpectedBody();
    }

    /**
     * @return the operation to be performed for delete request.
     */
    public DeleteObjectAction getAction() {
        return action;
    }

    /**
     * @return the ID of the upload to be aborted; only valid if action == AbortMultipartUpload.
     */
    public String getUploadId() {
        // This is checked by assertion only; with assertions off, other actions get null.
        assert action == DeleteObjectAction.AbortMultipartUpload;
        return uploadId;
    }
}
