/*
 * Chooses the bucket DELETE operation once, in the constructor, and rejects any other query with
 * NotImplemented.
 */
package com.peldavik.s3.acl2;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.request.RequestContext;

public class DeleteBucketRequest extends BucketMetaRequest {

	private final BucketDeleteOperation operation;

	public DeleteBucketRequest(RequestContext request) throws S3Exception {
		super(request);

		if (request.hasHeader(QueryParameter.CORS)) {
			this.operation = BucketDeleteOperation.DeleteBucketCors;
		} else if (null == request.findHeaderWithoutValue()) {
			this.operation = BucketDeleteOperation.DeleteBucket;
		} else {
			Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: DELETE bucket %s with operation %s", request.getBucket(), request.findHeaderWithoutValue());
			throw new S3Exception(S3ErrorCode.NotImplemented);
		}

		// Reached only for accepted operations, so a rejected request's body is not drained.
		request.drainUnexpectedBody();
	}

	public BucketDeleteOperation getOperation() {
		return operation;
	}
}
