package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Authentication context of an S3 request, holding the fields needed for signature v2 and v4
 * verification.
 */
public class AuthContext {
    /**
     * Special x-amz-content-sha256 values that name a payload mode instead of carrying a digest.
     */
    private static final ImmutableSet<String> PAYLOAD_SENTINELS =
            ImmutableSet.of(
                    "UNSIGNED-PAYLOAD",
                    "STREAMING-AWS4-HMAC-SHA256-PAYLOAD");
    /**
     * Only lower-case hex matches, and the whole string has to match.
     */
    private static final Predicate<String> HEX_PATTERN =
            Pattern.compile("\\A[0-9a-f]+\\z").asPredicate();

    /** An anonymous request. */
    private static final AuthContext ANONYMOUS = new AuthContext();

    private final S3Principal credentials;
    private final SignatureVersion version;

    // Fields for signature v4
    private final String requestDate;
    private final String region;
    private final String service;
    /**
     * The derived v4 signing key, which is used directly as the HMAC key for chunk signatures.
     */
    private final byte[] signingKey;
    private final String contentSha256;

    /** create an authenticated request for AWS sig v2 */
    AuthContext(final S3Principal credentials) {
        this(SignatureVersion.V2, credentials, null, null, null, null, null);
    }

    /** create an authenticated request for AWS sig v4 */
    AuthContext(
            final S3Principal credentials,
            final String requestDate,
            final String region,
            final String service,
            final byte[] signingKey,
            final String contentSha256) {
        this(
                SignatureVersion.V4,
                credentials,
                requestDate,
                region,
                service,
                signingKey,
                contentSha256);
    }

    private AuthContext() {
        this(SignatureVersion.None, new S3Principal(), null, null, null, null, null);
    }

    private AuthContext(
            final SignatureVersion version,
            final S3Principal credentials,
            final String requestDate,
            final String region,
            final String service,
            final byte[] signingKey,
            final String contentSha256) {
        this.version = version;
        this.credentials = credentials;
        this.requestDate = requestDate;
        this.region = region;
        this.service = service;
        this.signingKey = signingKey;
        this.contentSha256 = contentSha256;
    }

    public S3Principal getCredentials() {
        return this.credentials;
    }

    /** Indicates that the request uses the aws-chunked streaming payload. */
    public boolean isStreamingPayload() {
        // Only a V4 context holding exactly the streaming sentinel counts as streaming.
        return this.version == SignatureVersion.V4
                && "STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(
                        this.contentSha256);
    }

    /** Determines whether a request is signed with plain HEX SHA-256 content digest */
    public boolean hasHexContentSha256() {
        return this.version == SignatureVersion.V4
                && !Strings.isNullOrEmpty(this.contentSha256)
                // sentinel values like "STREAMING-AWS4-HMAC-SHA256-PAYLOAD" are no valid hex
                && !PAYLOAD_SENTINELS.contains(this.contentSha256)
                // validate that we really have hex representation
                && HEX_PATTERN.test(this.contentSha256);
    }

    String getRequestDate() {
        // The v4 getters assert the version; on a V2 or anonymous context they would return null
        // when assertions are off.
        assert this.version == SignatureVersion.V4;
        return this.requestDate;
    }

    String getService() {
        assert this.version == SignatureVersion.V4;
        return this.service;
    }

    String getRegion() {
        assert this.version == SignatureVersion.V4;
        return this.region;
    }

    byte[] getSigningKey() {
        assert this.version == SignatureVersion.V4;
        return this.signingKey;
    }

    String getContentSha256() {
        assert this.version == SignatureVersion.V4;
        return this.contentSha256;
    }

    public static AuthContext getAnonymous() {
        return ANONYMOUS;
    }
}
