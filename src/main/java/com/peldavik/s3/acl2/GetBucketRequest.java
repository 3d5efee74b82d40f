/*
 * Turns a bucket GET into one read operation and its listing options, all in the constructor.
 * Query parameters are tested in a fixed order and the first match wins, so a request with both
 * acl and uploads becomes GetBucketAcl. Number parsing failures become InvalidArgument and
 * unsupported queries NotImplemented. Prefix, delimiter and bucket name are then read and checked
 * for every accepted operation before the body is drained.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Config;
import com.peldavik.s3.acl.Bucket;
import com.peldavik.s3.request.RequestContext;
import lombok.SneakyThrows;

public class GetBucketRequest extends BaseRequest {

	final String delimiter;
	final String prefix;
	private final BucketReadOperation operation;
	private final Bucket bucket;
	final int maxKeys;
	String marker;
	String uploadIdMarker;
	String startAfter;
	String continuationToken;
	boolean fetchOwner;

	@SneakyThrows
	public GetBucketRequest(RequestContext request) {
		super(request);

		bucket = request.getBucket().toBucketPath();

		// Any NumberFormatException from the parseInt calls in this block is rethrown as
		// InvalidArgument.
		try {
			if (request.hasHeader(QueryParameter.ACL)) {
				this.operation = BucketReadOperation.GetBucketAcl;
				maxKeys = S3Config.MAX_KEYS.get();
			} else if (request.hasHeader(QueryParameter.UPLOADS)) {
				this.operation = BucketReadOperation.ListMultipartUploads;
				this.uploadIdMarker = request.getHeader(QueryParameter.UPLOAD_ID_MARKER);
				this.marker = request.getHeader(QueryParameter.KEY_MARKER);
				// The requested value is raised to at least 1 and then capped by the configured
				// maximum: with a cap of 1000, 0 gives 1 and 5000 gives 1000.
				int requestedMax = request.hasHeader(QueryParameter.MAX_UPLOADS)
						? Math.max(Integer.parseInt(request.getHeader(QueryParameter.MAX_UPLOADS)), 1)
						: S3Config.MAX_KEYS.get();
				maxKeys = Math.min(requestedMax, S3Config.MAX_KEYS.get());
			} else if (request.hasHeader(QueryParameter.CORS)) {
				this.operation = BucketReadOperation.GetBucketCors;
				maxKeys = S3Config.MAX_KEYS.get();
			} else if (request.hasHeader(QueryParameter.VERSIONING)) {
				this.operation = BucketReadOperation.GetBucketVersioning;
				maxKeys = S3Config.MAX_KEYS.get();
			} else if (request.hasHeader(QueryParameter.OBJECT_LOCK)) {
				this.operation = BucketReadOperation.GetObjectLockConfiguration;
				// Unlike the other non-listing operations, object lock configuration gets zero
				// here rather than the configured maximum.
				maxKeys = 0;
			} else if (request.hasHeader(QueryParameter.LOCATION)) {
				this.operation = BucketReadOperation.GetBucketLocation;
				maxKeys = S3Config.MAX_KEYS.get();
			} else if (request.hasHeader(QueryParameter.LIST_TYPE)
					&& Integer.parseInt(request.getHeader(QueryParameter.LIST_TYPE)) == 2) {
				// Reached only for list-type 2; another number falls to the final branch, and a
				// non-numeric one becomes InvalidArgument.
				this.operation = BucketReadOperation.ListObjectsV2;
				int requestedMax = request.hasHeader(QueryParameter.MAX_KEYS)
						? Math.max(Integer.parseInt(request.getHeader(QueryParameter.MAX_KEYS)), 1)
						: S3Config.MAX_KEYS.get();
				maxKeys = Math.min(requestedMax, S3Config.MAX_KEYS.get());
				fetchOwner = request.hasHeader(QueryParameter.FETCH_OWNER)
						&& Boolean.valueOf(request.getHeader(QueryParameter.FETCH_OWNER));
				this.startAfter = request.getHeader(QueryParameter.START_AFTER);
				this.continuationToken = request.getHeader(QueryParameter.CONTINUATION_TOKEN);
				// When the continuation-token parameter is present it takes precedence over
				// start-after as the listing marker; both raw values are also kept.
				this.marker = request.hasHeader(QueryParameter.CONTINUATION_TOKEN) ? continuationToken : startAfter;
			} else {
				String unaryParam = request.findHeaderWithoutValue();

				// Only no such parameter, or one named prefix or marker, counts as a plain object
				// listing; any other name is NotImplemented.
				if (unaryParam == null || unaryParam.equals("prefix") || unaryParam.equals("marker")) {
					this.operation = BucketReadOperation.ListObjects;
					this.marker = request.getHeader(QueryParameter.MARKER);
					int requestedMax = request.hasHeader(QueryParameter.MAX_KEYS)
							? Math.max(Integer.parseInt(request.getHeader(QueryParameter.MAX_KEYS)), 1)
							: S3Config.MAX_KEYS.get();
					this.maxKeys = Math.min(requestedMax, S3Config.MAX_KEYS.get());
					// Only this branch reads ENCODINGTYPE, replacing the encoding chosen in
					// BaseRequest.
					if (request.hasHeader(QueryParameter.ENCODINGTYPE)) {
						setEncodingType(new Encoding(request.getHeader(QueryParameter.ENCODINGTYPE)));
					}
				} else {
					Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: GET bucket %s with operation '%s' by %s",
							request.getBucket(), request.findHeaderWithoutValue(), request.getBody());
					throw new S3Exception(S3ErrorCode.NotImplemented);
				}
			}
		} catch (NumberFormatException x) {
			throw new S3Exception(S3ErrorCode.InvalidArgument, x);
		}
		this.prefix = request.getHeader(QueryParameter.PREFIX);
		this.delimiter = request.getHeader(QueryParameter.DELIMITER);
		// A delimiter must be absent, empty or exactly one character; anything longer fails
		// validation.
		S3Errors.requireValid(Strings.isNullOrEmpty(delimiter) || 1 == delimiter.length());

		S3Errors.requireValid(request.getBucket().hasBucketName());

		request.drainUnexpectedBody();
	}

	public String getDelimiter() {
		return delimiter;
	}

	public String getUploadIdMarker() {
		// The upload id marker is returned only alongside a non-empty key marker; otherwise the
		// result is null.
		return Strings.isNullOrEmpty(marker) ? null : uploadIdMarker;
	}

	public String getMarker() { return marker; }

	public int getMaxKeys() {
		return maxKeys;
	}

	public String getPrefix() {
		return prefix;
	}

	public BucketReadOperation getOperation() {
		return operation;
	}

	public Bucket getTargetBucket() {
		return bucket;
	}
}
