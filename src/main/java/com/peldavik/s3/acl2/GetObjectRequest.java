/*
 * Turns a GET on an object into one of six operations, chosen from query parameters in a fixed
 * order. An upload ID lists the parts of a multipart upload; after that come acl, tagging,
 * versions and retention. Any other value-less parameter is refused as not implemented, and
 * otherwise the object itself is read. Each branch assigns every final field and fills the ones it
 * does not use with null, zero or -1. Only the GetObject branch builds ConditionalHeaders and
 * reads the response-header overrides, which ObjectResponseFactory copies into the reply. The
 * list-parts values feed createListPartsResponse.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Config;
import com.peldavik.s3.acl.Bucket;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.request.RequestContext;

import lombok.SneakyThrows;

/**
 * Request to get an object.
 *
 */
public class GetObjectRequest extends WriteRequestBase implements ObjectRequest {

    private final GetObjectAction operation;
    private final S3Object objectMetadata;
    private final Bucket bucket;

    /**
     * Null for every operation except GetObject.
     */
    private final ConditionalHeaders conditions;

    // operation == ListMultipartUpload
    private final String uploadId;
    /**
     * -1 outside ListMultipartUpload; there it lies between 1 and the configured list limit. It is
     * package-private because createListPartsResponse reads it directly.
     */
    final int maxParts;
    /**
     * 0 outside ListMultipartUpload, or when the given marker exceeds the highest part number.
     */
    final int partNumberMarker;

    // Response override parameters.
    final String responseContentType;
    final String responseContentLanguage;
    final String responseExpires;
    final String responseCacheControl;
    final String responseContentDisposition;
    final String responseContentEncoding;

    // operation == ListObjectVersions
    private final String delimiter;
    /**
     * These listing fields are null or zero for every other operation, except that retention keeps
     * versionIdMarker.
     */
    private final String keyMarker;
    private final int maxKeys;
    private final String prefix;
    private final String versionIdMarker;

    @SneakyThrows
    public GetObjectRequest(RequestContext request) {
        super(request);
        // The object path is resolved from the version ID parameter before the operation is
        // chosen, so every branch sees the same target.
        this.objectMetadata = request.getBucket().objectPathFor(request.getHeader(QueryParameter.VERSION_ID));
        this.bucket = request.getBucket().toBucketPath();
        if (request.hasHeader(QueryParameter.UPLOAD_ID)) {
            this.operation = GetObjectAction.ListMultipartUpload;
            this.uploadId = request.getHeader(QueryParameter.UPLOAD_ID);
            // Any failure in this block is rethrown as InvalidArgument, whether it is a
            // non-numeric value from parseInt or a failed checkArgument.
            try {
                int headerMaxParts;
                if (request.hasHeader(QueryParameter.MAX_PARTS)) {
                    // A given max-parts must parse as an int; an absent one takes the configured
                    // list limit.
                    headerMaxParts = Integer.parseInt(request.getHeader(QueryParameter.MAX_PARTS));
                } else {
                    headerMaxParts = S3Config.maxListItems.get();
                }
                // Zero or negative max-parts is rejected, and a value above the limit is cut to
                // it. With a limit of 1000, 5000 gives 1000 and 20 stays 20.
                Preconditions.checkArgument(headerMaxParts > 0);
                if (headerMaxParts <= S3Config.maxListItems.get()) {
                    this.maxParts = headerMaxParts;
                } else {
                    this.maxParts = S3Config.maxListItems.get();
                }
                int headerPartNumberMarker;
                if (request.hasHeader(QueryParameter.PART_NUMBER_MARKER)) {
                    headerPartNumberMarker = Integer.parseInt(request.getHeader(QueryParameter.PART_NUMBER_MARKER));
                } else {
                    headerPartNumberMarker = 0;
                }
                Preconditions.checkArgument(headerPartNumberMarker >= 0);
                // A marker above the highest part number restarts the listing at 0 instead of
                // failing; a negative marker was already rejected above.
                if (headerPartNumberMarker <= S3Config.MAX_PART_NUMBER.get()) {
                    this.partNumberMarker = headerPartNumberMarker;
                } else {
                    this.partNumberMarker = 0;
                }
            } catch (Throwable e) {
                throw new S3Exception(S3ErrorCode.InvalidArgument, e);
            }

            this.conditions = null;
            this.responseContentType = null;
            this.responseContentLanguage = null;
            this.responseExpires = null;
            this.responseCacheControl = null;
            this.responseContentDisposition = null;
            this.responseContentEncoding = null;

            this.delimiter = null;
            this.keyMarker = null;
            this.maxKeys = 0;
            this.prefix = null;
            this.versionIdMarker = null;

        } else if (request.hasHeader(QueryParameter.ACL)) {
            this.operation = GetObjectAction.GetObjectAcl;
            this.conditions = null;
            this.uploadId = null;
            this.maxParts = -1;
            this.partNumberMarker = 0;
            this.responseContentType = null;
            this.responseContentLanguage = null;
            this.responseExpires = null;
            this.responseCacheControl = null;
            this.responseContentDisposition = null;
            this.responseContentEncoding = null;

            this.delimiter = null;
            this.keyMarker = null;
            this.maxKeys = 0;
            this.prefix = null;
            this.versionIdMarker = null;
        } else if (request.hasHeader(QueryParameter.TAGGING)) {
            this.operation = GetObjectAction.GetObjectTagging;
            this.conditions = null;
            this.uploadId = null;
            this.maxParts = -1;
            this.partNumberMarker = 0;
            this.responseContentType = null;
            this.responseContentLanguage = null;
            this.responseExpires = null;
            this.responseCacheControl = null;
            this.responseContentDisposition = null;
            this.responseContentEncoding = null;

            this.delimiter = null;
            this.keyMarker = null;
            this.maxKeys = 0;
            this.prefix = null;
            this.versionIdMarker = null;
        } else if (request.hasHeader(QueryParameter.VERSIONS)) {
            this.operation = GetObjectAction.ListObjectVersions;
            this.conditions = null;
            this.uploadId = null;
            this.maxParts = -1;
            this.partNumberMarker = 0;
            this.responseContentType = null;
            this.responseContentLanguage = null;
            this.responseExpires = null;
            this.responseCacheControl = null;
            this.responseContentDisposition = null;
            this.responseContentEncoding = null;

            this.delimiter = request.getHeader(QueryParameter.DELIMITER);
            this.keyMarker = request.getHeader(QueryParameter.KEY_MARKER);
            // An absent or empty max-keys falls back to the configured list limit. A given value
            // is used as it stands, without the clamp applied to max-parts.
            this.maxKeys = Strings.isNullOrEmpty(request.getHeader(QueryParameter.MAX_KEYS)) ? S3Config.maxListItems.get() :
                    Integer.valueOf(request.getHeader(QueryParameter.MAX_KEYS));
            this.prefix = request.getHeader(QueryParameter.PREFIX);
            this.versionIdMarker = request.getHeader(QueryParameter.VERSION_ID_MARKER);
        } else if (request.hasHeader(QueryParameter.RETENTION)) {
            this.operation = GetObjectAction.GetObjectRetention;
            this.conditions = null;
            this.uploadId = null;
            this.maxParts = -1;
            this.partNumberMarker = 0;
            this.responseContentType = null;
            this.responseContentLanguage = null;
            this.responseExpires = null;
            this.responseCacheControl = null;
            this.responseContentDisposition = null;
            this.responseContentEncoding = null;

            this.delimiter = null;
            this.keyMarker = null;
            this.maxKeys = 0;
            this.prefix = null;
            // Among the listing fields, retention keeps only the version ID marker.
            this.versionIdMarker = request.getHeader(QueryParameter.VERSION_ID_MARKER);
        } else if (request.findHeaderWithoutValue() != null) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: GET object %s with operation %s by %s",
                    request.getBucket(), request.findHeaderWithoutValue(), request.getBody());
            throw new S3Exception(S3ErrorCode.NotImplemented);
        } else {
            this.operation = GetObjectAction.GetObject;
            // Only a plain object read parses conditional headers, so a malformed date or an
            // If-Match of * makes this constructor throw InvalidArgument.
            this.conditions = new ConditionalHeaders(request.getHeaders());
            this.responseContentType = request.getHeader(QueryParameter.RESPONSE_HEADER_CONTENT_TYPE);
            this.responseContentLanguage = request.getHeader(QueryParameter.RESPONSE_HEADER_CONTENT_LANGUAGE);
            this.responseExpires = request.getHeader(QueryParameter.RESPONSE_HEADER_EXPIRES);
            this.responseCacheControl = request.getHeader(QueryParameter.RESPONSE_HEADER_CACHE_CONTROL);
            this.responseContentDisposition = request.getHeader(QueryParameter.RESPONSE_HEADER_CONTENT_DISPOSITION);
            this.responseContentEncoding = request.getHeader(QueryParameter.RESPONSE_HEADER_CONTENT_ENCODING);

            this.uploadId = null;
            this.maxParts = -1;
            this.partNumberMarker = 0;

            this.delimiter = null;
            this.keyMarker = null;
            this.maxKeys = 0;
            this.prefix = null;
            this.versionIdMarker = null;
        }

        // Reached only when no branch threw.
        request.drainUnexpectedBody();
    }

    public String getDelimiter() {
        return delimiter;
    }

    public String getKeyMarker() {
        return keyMarker;
    }

    public int getMaxKeys() {
        return maxKeys;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getVersionIdMarker() {
        return versionIdMarker;
    }

    /**
     * @return the operation to be performed for this request.
     */
    public GetObjectAction getOperation() {
        return operation;
    }

    /**
     * @return the object for which the operation is requested.
     */
    @Override
    public S3Object getObjectMetadata() {
        return objectMetadata;
    }

    /**
     * @return the bucket for which the operation is requested.
     */
    public Bucket getBucketInfo() {
        return bucket;
    }

    /**
     * @return the conditional parameters; only valid if operation == GetObject.
     */
    @Override
    public ConditionalHeaders getConditions() {
        // createObjectResponse reads the range from this value, so it expects a GetObject request
        // here.
        return conditions;
    }

    /**
     * @return the ID of the upload for which parts are requested; only valid if operation == ListMultipartUpload.
     */
    public String getUploadId() {
        // This is checked by assertion only; with assertions off, other operations get null.
        assert operation == GetObjectAction.ListMultipartUpload;
        return uploadId;
    }

    /**
     * @return the part number marker.
     */
    public int getPartNumberMarker() {
        return partNumberMarker;
    }

    /**
     * @return the maximum number of parts to list.
     */
    public int getMaxParts() {
        // -1 for every operation except ListMultipartUpload.
        return maxParts;
    }

    @Override
    public RequestContext getRequestContext() {
        // Exposes the inherited request context through the ObjectRequest interface.
        return getRequest();
    }
}
