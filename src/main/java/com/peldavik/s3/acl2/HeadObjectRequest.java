/*
 * Builds a HEAD request for an object. A non-empty version ID is logged and refused as not
 * implemented. Otherwise the plain object path and the conditional headers are captured before any
 * body is drained. Unlike GetObjectRequest, it has a single operation and always carries
 * conditions once built, so createObjectResponse can read its range directly.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.request.RequestContext;

import lombok.SneakyThrows;

public class HeadObjectRequest extends WriteRequestBase  implements ObjectRequest {

    private final S3Object objectMetadata;
    private final ConditionalHeaders conditions;

    @SneakyThrows
    public HeadObjectRequest(RequestContext request) {
        super(request);
        // Only an absent or empty version ID passes.
        if (!Strings.isNullOrEmpty(request.getHeader(QueryParameter.VERSION_ID))) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: HEAD object %s with query '%s'",
                    request.getBucket(), QueryParameter.VERSION_ID);
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
        this.objectMetadata = request.getBucket().toObjectPath();
        this.conditions = new ConditionalHeaders(request.getHeaders());
        request.drainUnexpectedBody();
    }

    /**
     * @return the object for which the operation is requested.
     */
    @Override
    public S3Object getObjectMetadata() {
        return objectMetadata;
    }

    /**
     * @return the conditional parameters.
     */
    @Override
    public ConditionalHeaders getConditions() {
        return conditions;
    }

    @Override
    public RequestContext getRequestContext() {
        return getRequest();
    }

}
