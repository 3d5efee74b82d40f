/*
 * Parses an incoming PUT request into one PutOperation plus the inputs that operation needs. These
 * are the upload id and part number for parts; the copy source, metadata directive, conditional
 * headers and ACL for copies; an ACL or retention body; and an optional Content-MD5. The
 * constructor first classifies the request from its parameters and copy-source header. It then
 * builds object metadata, attaches retention from headers or body, and decodes the digest.
 * IllegalArgumentException from parsing becomes InvalidArgument, and unsupported variants throw
 * NotImplemented. Most getters assert the operation they belong to.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Config;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.auth.AuthProvider;
import com.peldavik.s3.request.RequestContext;
import com.peldavik.util.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import lombok.SneakyThrows;

public class PutObjectRequest extends WriteRequestBase {

    /**
     * Final, so every constructor branch must assign it exactly once or throw; the compiler
     * rejects a new path that does neither.
     */
    private final PutOperation operation;
    private String uploadId; // UploadPart and CopyPart
    /**
     * Stays 0 unless a part request sets it, and that branch checks it lies in 1..MAX_PART_NUMBER.
     */
    private int partNumber; // UploadPart and CopyPart
    private String contentMd5; // may be null; set from the header Content-MD5
    private S3Path copySource; // copy operations
    private MetadataDirective directive; // copy operations
    private CopySourceConditionalHeaders copySourceHeaders; // copy operations
    private AclPolicy acl; // CopyObject, ReplaceObject
    private RangeHeader copySourceRange; // CopyPart
    /**
     * Set from a PutObjectRetention body or from object-lock headers; null when neither is
     * present.
     */
    private ObjectRetention retention;

    /**
     * The operations that carry a copy source; getCopySource and getCopySourceHeaders assert
     * membership in this set.
     */
    private static final ImmutableSet<PutOperation> copyOperations = ImmutableSet
        .of(
            PutOperation.CopyObject,
            PutOperation.CopyPart,
            PutOperation.ReplaceObject,
            PutOperation.ReplacePart,
            PutOperation.MergeObject
        );

    @SneakyThrows
    public PutObjectRequest(RequestContext reqContext, AuthProvider auth) {
        super(reqContext);

        // Only the PutObjectAcl branch sets this, so every other operation builds its metadata
        // with a null ACL.
        AclPolicy objectAcl = null;
        try {
            // An UPLOAD_ID parameter marks a multipart part request. It is checked before the acl,
            // retention and tagging parameters, which are not consulted when it is present.
            if (reqContext.hasHeader(QueryParameter.UPLOAD_ID)) {
                String copySourceStr = reqContext.getHeaders().get(
                        "x-amz-copy-source");
                if (!Strings.isNullOrEmpty(copySourceStr)) {
                    // The decoded value builds the S3Path, e.g. "bucket%2Fkey" becomes
                    // "bucket/key". The raw value is kept for the version-id check below.
                    final String copySourceUrlDecoded = URLDecoder.decode(
                        copySourceStr,
                        StandardCharsets.UTF_8.displayName(Locale.US)
                    );
                    directive = MetadataDirective.fromHeaders(reqContext
                            .getHeaders());
                    // For parts only COPY proceeds. MERGE gives InvalidArgument, and REPLACE
                    // records ReplacePart but then falls through into the NotImplemented throw.
                    switch (directive) {
                    case COPY:
                        operation = PutOperation.CopyPart;
                        copySource = new S3Path(copySourceUrlDecoded, copySourceStr);
                        S3Errors.requireValid(copySource.hasBucketName());
                        S3Errors.requireValid(copySource.hasObjectName());

                        copySourceHeaders = new CopySourceConditionalHeaders(reqContext.getHeaders());
                        // The ACL is parsed from the headers and the request body, and email
                        // grantees are then resolved through the auth provider.
                        acl = new AclPolicy(reqContext.getHeaders(), reqContext.getBody());
                        acl.resolveEmailGrants(auth);

                        copySourceRange = new RangeHeader(reqContext.getHeaders(), "x-amz-copy-source-range");
                        reqContext.drainUnexpectedBody();
                        // A version id in either header, or a VERSION_ID parameter in the raw
                        // copy-source query, is refused with NotImplemented. URI.create throws
                        // IllegalArgumentException on a raw value that is not a valid URI, which
                        // ends as InvalidArgument.
                        if (!Strings.isNullOrEmpty(reqContext.getHeaders().get("x-amz-version-id"))
                                || !Strings.isNullOrEmpty(reqContext.getHeaders()
                                        .get("x-amz-copy-source-version-id"))
                                || (URI.create(copySourceStr).getQuery() != null
                                && URI.create(copySourceStr).getQuery().contains(QueryParameter.VERSION_ID.toString()))) {
                            // Currently versioning is not supported, if this header is set, we return an error
                            Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: PUT part %s with object version support",
                                reqContext.getBucket());
                            throw new S3Exception(S3ErrorCode.NotImplemented);
                        }
                        break;
                    case MERGE:
                        throw new S3Exception(S3ErrorCode.InvalidArgument);
                    case REPLACE:
                        operation = PutOperation.ReplacePart;
                        // fall-through
                    default:
                        Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: Copy part %s with metadata directive: %s",
                            reqContext.getBucket(), directive);
                        throw new S3Exception(S3ErrorCode.NotImplemented);
                    }

                } else {
                    operation = PutOperation.UploadPart;
                }

                // Reached for both CopyPart and UploadPart. A missing or empty uploadId fails
                // checkArgument, and a non-numeric part number fails parseInt with
                // NumberFormatException; both are IllegalArgumentExceptions and map to
                // InvalidArgument.
                uploadId = reqContext.getHeader(QueryParameter.UPLOAD_ID);
                Preconditions.checkArgument(!Strings.isNullOrEmpty(uploadId));
                partNumber = Integer.parseInt(reqContext
                        .getHeader(QueryParameter.PART_NUMBER));
                // For example, part number 0, or one above MAX_PART_NUMBER, is rejected.
                Preconditions.checkArgument(partNumber > 0 && partNumber <= S3Config.MAX_PART_NUMBER
                        .get());

            } else {
                // The remaining forms are tested in this order: acl, retention, tagging, copy
                // source, then any valueless parameter; the first match decides the operation.
                if (reqContext.hasHeader(QueryParameter.ACL)) {
                    operation = PutOperation.PutObjectAcl;
                    // An empty body leaves objectAcl null.
                    if (reqContext.getDecodedLength() > 0) {
                        objectAcl = new AclPolicy(reqContext);
                        objectAcl.resolveEmailGrants(auth);
                    }
                } else if (reqContext.hasHeader(QueryParameter.RETENTION)) {
                    operation = PutOperation.PutObjectRetention;
                    if (reqContext.getDecodedLength() > 0) {
                        // An empty body leaves retention null here. Non-IOException failures while
                        // reading the body, including parser errors from fromXml, are rewrapped as
                        // MalformedXML.
                        try (InputStream is = reqContext.getBodyStream(false)) {
                            retention = ObjectRetention.fromXml(is);
                        } catch (IOException ioe) {
                            throw new S3Exception(S3ErrorCode.InternalError, ioe);
                        } catch (Throwable ex) {
                            throw new S3Exception(S3ErrorCode.MalformedXML, ex);
                        }
                    }
                } else if (reqContext.hasHeader(QueryParameter.TAGGING)) {
                    operation = PutOperation.PutObjectTagging;
                    // Tagging requests are recognized but refused with NotImplemented.
                    throw new S3Exception(S3ErrorCode.NotImplemented);
                } else if (!Strings.isNullOrEmpty(reqContext.getHeaders().get("x-amz-copy-source"))){
                    final String copySourceStr = reqContext.getHeaders().get("x-amz-copy-source");
                    final String copySourceUrlDecoded = URLDecoder.decode(
                        copySourceStr,
                        StandardCharsets.UTF_8.displayName(Locale.US)
                    );
                    directive = MetadataDirective.fromHeaders(reqContext
                        .getHeaders());
                    // For whole-object copies each of the three directives maps to its own
                    // operation. fromHeaders never returns null, so the default branch is reached
                    // only if a new constant is added.
                    switch (directive) {
                    case COPY:
                        operation = PutOperation.CopyObject;
                        break;
                    case MERGE:
                        operation = PutOperation.MergeObject;
                        break;
                    case REPLACE:
                        operation = PutOperation.ReplaceObject;
                        break;
                    default:
                        Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: Copy object %s with metadata directive: %s",
                            reqContext.getBucket(), directive);
                        throw new S3Exception(S3ErrorCode.NotImplemented);
                    }
                    copySource = new S3Path(copySourceUrlDecoded, copySourceStr);
                    S3Errors.requireValid(copySource.hasBucketName());
                    S3Errors.requireValid(copySource.hasObjectName());
                    // copying an object onto itself requires REPLACE or MERGE;
                    // MERGE is only allowed when source and target are the same
                    S3Errors.requireValid(copySource.equals(reqContext.getBucket())
                        ? (directive == MetadataDirective.REPLACE || directive == MetadataDirective.MERGE)
                        : true);
                    S3Errors.requireValid(copySource.equals(reqContext.getBucket())
                        ? true
                        : directive != MetadataDirective.MERGE);

                    copySourceHeaders = new CopySourceConditionalHeaders(reqContext.getHeaders());
                    acl = new AclPolicy(reqContext.getHeaders(), reqContext.getBody());
                    acl.resolveEmailGrants(auth);

                    reqContext.drainUnexpectedBody();
                    if (!Strings.isNullOrEmpty(reqContext.getHeaders().get("x-amz-version-id"))
                            || !Strings.isNullOrEmpty(reqContext.getHeaders().get("x-amz-copy-source-version-id"))
                            || (URI.create(copySourceStr).getQuery() != null && URI.create(copySourceStr).getQuery().contains(QueryParameter.VERSION_ID.toString()))) {
                            // Currently versioning is not supported, if this header is set, we return an error
                            Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: PUT object %s with object version support",
                                reqContext.getBucket());
                            throw new S3Exception(S3ErrorCode.NotImplemented);
                    }

                } else if (reqContext.findHeaderWithoutValue() != null) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: PUT object %s with operation %s",
                        reqContext.getBucket(), reqContext.findHeaderWithoutValue());
                    throw new S3Exception(S3ErrorCode.NotImplemented);
                } else {
                    operation = PutOperation.UploadObject;
                }
            }
        } catch (IllegalArgumentException ex) {
            // Covers checkArgument, parseInt and URI.create failures raised in the try above.
            throw new S3Exception(S3ErrorCode.InvalidArgument, ex);
        } catch (UnsupportedEncodingException ex) {
            // URLDecoder.decode with a charset name declares UnsupportedEncodingException, which
            // is mapped to InternalError.
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }

        // Metadata is built for every operation that reaches this point. Its path comes from the
        // bucket and the VERSION_ID parameter, and its size from the decoded body length.
        S3Object s3obj = new ObjectMetadataBuilder(
            reqContext.getBucket(),
            reqContext.getHeaders(),
            objectAcl,
            auth,
            reqContext.getBody()
        )
            .build(
                reqContext.getBucket().objectPathFor(reqContext.getHeader(QueryParameter.VERSION_ID)),
                reqContext.getBody().getTenantDomain(),
                reqContext.getDecodedLength()
            )
        ;
        this.objectMetadata = s3obj;
        // Object-lock headers are read after classification, so a retention built from them
        // replaces one parsed from a body. The mode header is validated by the ObjectRetention
        // constructor, and the assert expects these headers only on plain uploads.
        final String xAmzObjectLockRetainUtilDate = reqContext.getHeaders().get("x-amz-object-lock-retain-until-date");
        if (xAmzObjectLockRetainUtilDate != null) {
            assert operation == PutOperation.UploadObject : operation;
            final String xAmzObjectLockMode = reqContext.getHeaders().get("x-amz-object-lock-mode");
            retention = new ObjectRetention(xAmzObjectLockMode, xAmzObjectLockRetainUtilDate);
        }
        if (retention != null) {
            s3obj.setRetention(retention);
        }
        final String xAmzObjectLockLegalHold = reqContext.getHeaders().get("x-amz-object-lock-legal-hold");
        // Any legal-hold header, even an empty one, is refused.
        if (xAmzObjectLockLegalHold != null) {
            throw new S3Exception(S3ErrorCode.NotImplemented, "Object legal hold not implemented yet");
        }

        if (!Strings.isNullOrEmpty(reqContext.getHeaders().get(
                "Content-MD5")))
        {
            try {
                // The digest is decoded by Codec and re-encoded as lowercase hex, the form
                // getContentMd5 returns. Any failure becomes BadDigest, and an absent or empty
                // header leaves contentMd5 null.
                contentMd5 = Codec.toHex(Codec
                        .decode(reqContext.getHeaders().get(
                                "Content-MD5")))
                        .toLowerCase();
            } catch (Throwable t) {
                throw new S3Exception(S3ErrorCode.BadDigest, t);
            }
        }
    }

    public PutOperation getOperation() {
        return operation;
    }

    public String getContentMd5() {
        return contentMd5;
    }

    public int getPartNumber() {
        // Only part requests set partNumber; for other operations it is still 0.
        assert operation == PutOperation.UploadPart || operation == PutOperation.CopyPart;
        return partNumber;
    }

    public RangeHeader getCopySourceRange() {
        assert operation == PutOperation.CopyPart;
        return copySourceRange;
    }

    public String getUploadId() {
        assert operation == PutOperation.UploadPart || operation == PutOperation.CopyPart;
        return uploadId;
    }

    public CopySourceConditionalHeaders getCopySourceHeaders() {
        assert copyOperations.contains(operation);
        return copySourceHeaders;
    }

    public S3Path getCopySource() {
        assert copyOperations.contains(operation);
        return copySource;
    }

    public AclPolicy getAcl() {
        // For plain uploads and the other non-copy operations, acl stays null.
        assert operation == PutOperation.CopyObject || operation == PutOperation.ReplaceObject;
        return acl;
    }

    public ObjectRetention getRetention() {
        // For uploads with object-lock headers, the same retention is also reachable through the
        // object metadata.
        assert operation == PutOperation.PutObjectRetention;
        return retention;
    }
}
