package com.peldavik.s3.acl2;

import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.request.RequestContext;

/**
 * A request that reads an object (GET or HEAD): what an object response is built from.
 */
public interface ObjectRequest {

    /**
     * The S3Path the request addresses.
     */
    S3Path getBucket();

    /** The request's conditional headers (If-Match, If-Modified-Since, ...). */
    ConditionalHeaders getConditions();

    RequestContext getRequestContext();
}
