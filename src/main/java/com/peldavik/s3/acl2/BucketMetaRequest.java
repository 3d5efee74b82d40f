package com.peldavik.s3.acl2;

import com.peldavik.s3.request.RequestContext;

/**
 * A request on a bucket itself rather than on its objects (HEAD bucket; DELETE bucket extends it).
 */
public class BucketMetaRequest extends BaseRequest {

    /**
     * Adds nothing to BaseRequest; the type only marks a request on the bucket itself.
     */
    public BucketMetaRequest(RequestContext request) throws S3Exception {
        super(request);
    }
}
