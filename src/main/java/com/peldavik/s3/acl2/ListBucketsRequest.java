/*
 * Wraps a bucket-listing request and keeps the string form of the request body as the display name
 * that ListBucketsResponseFactory writes out.
 */
package com.peldavik.s3.acl2;

import com.peldavik.s3.request.RequestContext;

public class ListBucketsRequest extends BaseRequest {

    final String displayName;

    public ListBucketsRequest(RequestContext request) {
        super(request);

        displayName = request.getBody().toString();
        request.drainUnexpectedBody();
    }

    public String getDisplayName() {
        return displayName;
    }
}
