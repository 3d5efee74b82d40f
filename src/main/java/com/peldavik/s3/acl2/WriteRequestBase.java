/*
 * Base for write requests that adds an S3Object slot, filled by subclass constructors and exposed
 * through getObjectMetadata.
 */
package com.peldavik.s3.acl2;

import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.request.RequestContext;

public abstract class WriteRequestBase extends BaseRequest {
    protected S3Object objectMetadata;

    WriteRequestBase(RequestContext ctx) {
        super(ctx);
    }

    public S3Object getObjectMetadata() {
        return objectMetadata;
    }

}
