/*
 * Holds the request context that request subclasses share, exposing its bucket and an encoding
 * type read from the ENCODING_TYPE header, which subclasses may replace through setEncodingType.
 */
package com.peldavik.s3.acl2;

import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.request.RequestContext;

public abstract class BaseRequest {

    private final RequestContext request;

    protected Encoding encodingType;

    BaseRequest (RequestContext request) {
        // Checked only with assertions enabled; otherwise a null context fails at the getHeader
        // call below.
        assert request != null;
        this.request = request;
        this.encodingType = new Encoding(request.getHeader(QueryParameter.ENCODING_TYPE));
    }

    public RequestContext getRequest() {
        return request;
    }

    public S3Path getBucket() {
        return request.getBucket();
    }

    protected void setEncodingType(Encoding encoding) {
        this.encodingType = encoding;
    }

    @Override
    public String toString() {
        return request.toString();
    }
}
