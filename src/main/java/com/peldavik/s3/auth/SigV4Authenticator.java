/*
 * Verifies HMAC-SHA256 request signatures from three sources: an Authorization header, presigned
 * query parameters, and browser POST policy fields. Each source is parsed into a SigningParams,
 * and the credential scope must have five parts naming this instance's service and "aws4_request".
 * validateRequest then checks completeness, that the timestamp starts with the scope date, and
 * expiry. SigV4Signer, built from the params and the secret the AuthProvider supplies, computes
 * the signature, which is compared with the sent one. For header and presigned requests the
 * resulting AuthContext also carries the scope, signing key and payload hash.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Config;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl2.PostPolicy;
import com.peldavik.s3.acl2.QueryParameter;
import com.peldavik.s3.acl2.QueryParams;
import com.peldavik.s3.acl2.HttpDates;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.acl2.S3ErrorCode;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.format.DateTimeParseException;
import java.util.Map;

/**
 * Authentication by using Signature Version 4.
 *
 */
public class SigV4Authenticator
        implements SignatureAuthenticator {

    // payload signature
    static final String STREAMING_PAYLOAD_MARKER =
            "STREAMING-AWS4-HMAC-SHA256-PAYLOAD";
    /**
     * Recorded as the payload hash for presigned query and POST requests, whose body is not
     * covered by the signature.
     */
    static final String UNSIGNED_PAYLOAD_MARKER =
            "UNSIGNED-PAYLOAD";

    // definitions for parsing the Authorization header entries.
    private static final String CREDENTIAL_PARAM = "Credential=";
    private static final String SIGNED_HEADERS_PARAM = "SignedHeaders=";
    private static final String SIGNATURE_PARAM = "Signature=";

    public static final String ALGORITHM_ID = "AWS4-HMAC-SHA256";
    /**
     * Includes the trailing space, so only "AWS4-HMAC-SHA256 ..." headers are parsed as V4.
     */
    private static final String AUTH_HEADER_PREFIX = ALGORITHM_ID + " ";

    /**
     * Default value of the service field, which the fourth credential segment must equal, ignoring
     * case.
     */
    private static final String DEFAULT_SERVICE = "s3";
    /**
     * The fifth credential segment must equal this, ignoring case.
     */
    private static final String TERMINATION_STRING = "aws4_request";
    private final AuthProvider extractor;
    /**
     * Fixed at construction; credentials scoped to any other service fail with InvalidArgument.
     */
    private final String service;

    SigV4Authenticator(AuthProvider extractor) {
        this(extractor, DEFAULT_SERVICE);
    }

    SigV4Authenticator(AuthProvider extractor, String service) {
        this.extractor = extractor;
        this.service = service;
    }

    @Override
    public AuthProvider getUserDatabase() {
        return extractor;
    }

    @Override
    public AuthContext authenticate(
            final jakarta.servlet.http.HttpServletRequest request,
            final S3Path p,
            final Map<String, String> headers,
            final QueryParams query) {

        // Returns anonymous when no V4 credentials are present, leaving other schemes or unsigned
        // access to the caller.
        if (!canAuthenticate(headers, query))
            return AuthContext.getAnonymous();

        // if there is a authorization information in the headers use it
        SigningParams params;
        // When both a V4 Authorization header and presigned query parameters are present, the
        // header wins.
        String authorization = headers.get("Authorization");
        if (!Strings.isNullOrEmpty(authorization) &&
                authorization.startsWith(AUTH_HEADER_PREFIX))
            params = parseAuthorizationHeader(headers);
        else
            params = parseQueryParameters(query);
        // The method and raw request URI are stored in params, which SigV4Signer receives together
        // with the secret.
        params.setHttpMethod(request.getMethod());
        params.setPath(request.getRequestURI());

        // if there is no timestamp parameter, we take the values from the
        // headers, if given. Else fall back to Date header
        if (Strings.isNullOrEmpty(params.getTimestamp()))
            params.setTimestamp(
                    headers.getOrDefault("x-amz-date",
                            headers.getOrDefault("Date", "")));
        // Runs after the timestamp fallback, because header parsing never sets a timestamp. A
        // header-signed request therefore relies on x-amz-date or Date, and with neither the empty
        // timestamp is rejected here.
        validateRequest(params);

        SigV4Signer signer;
        String computedSignature;
        try {
            // The secret lookup happens inside this try, so its S3Exception reaches the
            // RuntimeException branch below.
            signer = new SigV4Signer(params,
                    lookupSecretKey(params.getAccessKeyId()),
                    service);
            computedSignature = signer.computeSignature(headers, query);
        } catch (RuntimeException e) {
            // Unchecked exceptions, S3Exception included, pass through unwrapped and keep their
            // error code. Only checked exceptions become InternalError.
            throw e;
        } catch (Exception e) {
            // InvalidKeyException, NoSuchAlgorithmException or UnsupportedEncodingException,
            // thrown undeclared by SigningUtils.hmac.
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        // Compares all bytes without an early exit; any mismatch is logged with the sent signature
        // and rejected.
        if (!signaturesMatch(computedSignature, params.getSignature())) {
            Logging.logMessage(
                    Logging.LEVEL_INFO, this, "Calculated signature does " +
                            "not match with the sent one (%s).",
                    params.getSignature());
            throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
        }

        // Besides the principal, the context keeps this request's signature, timestamp, scope,
        // signing key and payload hash, so callers can reuse them after authentication.
        return new AuthContext(
                extractor.authenticate(params.getAccessKeyId()),
                params.getSignature(),
                params.getTimestamp(),
                signer.getScope(),
                signer.getSigningKey(),
                params.getPayloadHash());
    }

    /**
     * The accessKeyId argument must equal the key inside the policy's credential, or
     * InvalidAccessKeyId is thrown. The policy text is then signed with the scope-derived signer
     * and compared with the given signature.
     */
    @Override
    public S3Principal resolvePrincipal(PostPolicy policy,
                                        String accessKeyId,
                                        String signature) {
        SigningParams params = parsePostFields(policy);

        // check whether the signature and the credential key matches
        if (!accessKeyId.equals(params.getAccessKeyId()))
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        // Applies the same completeness, date-prefix and expiry checks to the POST fields as to
        // the other request forms.
        validateRequest(params);
        String lookupSecretKey;
        String computedSignature;

        try {
            lookupSecretKey = lookupSecretKey(params.getAccessKeyId());
            // The signer here signs only the policy text through hmacSha256Hex; no canonical
            // request is built.
            SigV4Signer signer = new SigV4Signer(params,
                    lookupSecretKey,
                    service);
            // calculate the signature and compare it with the one sent
            computedSignature = signer.hmacSha256Hex(policy.getPolicy());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // InvalidKeyException or NoSuchAlgorithmException, thrown undeclared by
            // SigningUtils.hmac.
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        // Compared against the signature argument, not params.getSignature(), which
        // parsePostFields fills with a fixed value.
        if (!signaturesMatch(computedSignature, signature)) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Calculated " +
                        "signature " +
                        "does not match with the sent one '%s' for " +
                        "policy '%s'.",
                signature,
                policy.getPolicy());
            throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
        }

        // Reached only on a match; returns the principal without an AuthContext.
        return extractor.authenticate(params.getAccessKeyId());
    }

    /**
     * Check the request:
     * 1) the timestamp must belong to the date of the credential scope
     * 2) the request must not be "expired"
     */
    private static void validateRequest(SigningParams params)
            throws S3Exception {
        // check whether params are present
        if (!params.isCompleteForPresigned())
            throw new S3Exception(S3ErrorCode.InvalidSecurity);

        // check whether the timestamp matches the credential date
        if (!params.getTimestamp().startsWith(params.getDate()))
            throw new S3Exception(S3ErrorCode.InvalidSecurity);
        // check if the request is within its expiration time window
        try {
            // The expiry is the parsed timestamp in milliseconds plus expires seconds. For
            // example, expires 900 adds 900000 ms, or fifteen minutes. The 1000L keeps the
            // multiplication in long arithmetic.
            long expiration = HttpDates.parseCompactIso8601(
                    params.getTimestamp())
                    + params.getExpires() * 1000L;
            // A strict comparison: a request checked exactly at its expiry instant still passes.
            if (Clock.currentTimeMillis() > expiration)
                throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
        } catch (DateTimeParseException e) {
            // A timestamp the compact ISO-8601 parser cannot read becomes InvalidArgument rather
            // than an internal error.
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
    }

    /**
     * Parse the Authorization header entries.
     *
     * @param headers headers entries to be parsed
     * @return signing parameters
     */
    private SigningParams parseAuthorizationHeader(
            final Map<String, String> headers) {
        // Fields missing from the header stay unset here; validateRequest rejects the incomplete
        // result later.
        SigningParams params = new SigningParams();
        String authorization = headers.get("Authorization");
        if (Strings.isNullOrEmpty(authorization) ||
                !authorization.startsWith(AUTH_HEADER_PREFIX))
            // no Authorization header, nothing to parse
            return params;

        // An empty string when the client sent no x-amz-content-sha256 header.
        params.setPayloadHash(
                headers.getOrDefault("x-amz-content-sha256", ""));

        // Entries are comma-separated after the algorithm prefix, as in "Credential=...,
        // SignedHeaders=..., Signature=...".
        String[] entries = authorization.substring(AUTH_HEADER_PREFIX
                .length()).split(",");

        // Unknown entries are ignored, and a repeated entry overwrites the earlier one.
        // SignedHeaders "host;x-amz-date" becomes the list [host, x-amz-date].
        for (String entry : entries) {
            // Trimming removes the space that usually follows each comma; without it, the
            // startsWith checks would fail.
            entry = entry.trim();
            // An access key containing "/" yields more than five parts and is rejected.
            // String.split drops trailing empty strings, so "AKID/d/r/s3/" gives four parts and is
            // rejected too.
            if (entry.startsWith(CREDENTIAL_PARAM)) {
                String[] credParts = entry.substring(CREDENTIAL_PARAM.length())
                        .split("/");

                // the credential must be build up like this
                // <accessKey>/<date>/<region>/<service>/aws4_request
                // otherwise it is not valid
                if (credParts.length != 5)
                    throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
                // The date segment is the prefix that validateRequest requires the request
                // timestamp to start with.
                params.setAccessKeyId(credParts[0]);
                params.setDate(credParts[1]);
                params.setRegion(credParts[2]);
                // The region is stored unchecked; only the service and terminator segments are
                // validated here.
                if (!service.equalsIgnoreCase(credParts[3]))
                    throw new S3Exception(S3ErrorCode.InvalidArgument);
                if (!TERMINATION_STRING.equalsIgnoreCase(credParts[4]))
                    throw new S3Exception(S3ErrorCode.InvalidArgument);
            } else if (entry.startsWith(SIGNED_HEADERS_PARAM))
                params.setSignedHeaders(Lists.newArrayList(entry
                        .substring(SIGNED_HEADERS_PARAM.length()).split(";")));
            else if (entry.startsWith(SIGNATURE_PARAM))
                params.setSignature(entry.substring(SIGNATURE_PARAM.length()));
        }

        // The timestamp is never set on this path; authenticate fills it in from the headers.
        return params;
    }

    /**
     * Parse the query parameters.
     * Can be used when implementing pre-signed URLs.
     *
     * @param query query parameters to parse
     * @return signing parameters
     */
    private SigningParams parseQueryParameters(final QueryParams query) {
        // Called only when canAuthenticate found the credential, signed-headers and signature
        // parameters, so those lookups have values to split.
        SigningParams params = new SigningParams();

        // Same five-part credential rule as the header form, applied to X-Amz-Credential.
        String[] creds = query.getFirstValue(QueryParameter.X_AMZ_CREDENTIAL)
                .split("/");
        // the credential must be build up like this
        // <accessKey>/<date>/<region>/<service>/aws4_request
        // otherwise it is not valid
        if (creds.length != 5)
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        params.setAccessKeyId(creds[0]);
        params.setDate(creds[1]);
        params.setRegion(creds[2]);
        if (!service.equalsIgnoreCase(creds[3]))
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        if (!TERMINATION_STRING.equalsIgnoreCase(creds[4]))
            throw new S3Exception(S3ErrorCode.InvalidArgument);

        // Unlike the header form, the signature and signed-headers list come straight from query
        // parameters.
        params.setSignature(query.getFirstValue(QueryParameter.X_AMZ_SIGNATURE));
        String signedHeaders = query.getFirstValue(QueryParameter.X_AMZ_SIGNEDHEADERS);
        // A ";"-separated list such as "host" becomes a one-element list.
        params.setSignedHeaders(Lists.newArrayList(signedHeaders.split(";")));

        // X-Amz-Expires is optional. When it is absent or empty, expires keeps whatever default
        // SigningParams holds.
        String expires = query.containsParam(QueryParameter.X_AMZ_EXPIRES) ?
                query.getFirstValue(QueryParameter.X_AMZ_EXPIRES) :
                null;
        if (!Strings.isNullOrEmpty(expires)) {
            try {
                // The value must lie within the configured S3Config minimum and maximum, bounds
                // included. The InvalidArgument thrown for out-of-range values is not caught by
                // the NumberFormatException handler.
                params.setExpires(Integer.parseInt(expires));
                if (params.getExpires() < S3Config.MIN_EXPIRES.get() ||
                        params.getExpires() > S3Config.MAX_EXPIRES.get())
                    throw new S3Exception(S3ErrorCode.InvalidArgument);
            } catch (NumberFormatException e) {
                // Non-numeric text, or a number beyond the int range, becomes InvalidArgument with
                // the parse error attached as cause.
                throw new S3Exception(S3ErrorCode.InvalidArgument, e);
            }
        }
        // if X-amz-date is not given use the Date header
        if (query.containsParam(QueryParameter.X_AMZ_DATE))
            params.setTimestamp(query.getFirstValue(QueryParameter.X_AMZ_DATE));

        // A presigned URL cannot sign a body hash, so the unsigned marker is recorded instead of
        // x-amz-content-sha256.
        params.setPayloadHash(UNSIGNED_PAYLOAD_MARKER);
        return params;
    }


    private SigningParams parsePostFields(PostPolicy policy) {
        // Builds signing parameters from the POST form fields; the credential and the dates come
        // from the policy rather than from headers.
        SigningParams params = new SigningParams();

        // A POST without a credential field is malformed, not merely unauthenticated.
        String credential = policy.getCredential();
        if (Strings.isNullOrEmpty(credential))
            throw new S3Exception(S3ErrorCode.MalformedPOSTRequest);
        // Same five-part scope rule as the header and query forms.
        String[] creds = credential.split("/");
        // the credential must be build up like this
        // <accessKey>/<date>/<region>/<service>/aws4_request
        // otherwise it is not valid
        if (creds.length != 5)
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        params.setAccessKeyId(creds[0]);
        params.setDate(creds[1]);
        params.setRegion(creds[2]);
        if (!service.equalsIgnoreCase(creds[3]))
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        if (!TERMINATION_STRING.equalsIgnoreCase(creds[4]))
            throw new S3Exception(S3ErrorCode.InvalidArgument);

        // Expiry handling mirrors the query form: optional, numeric, and within the configured
        // bounds.
        String expires = policy.getExpires();
        if (!Strings.isNullOrEmpty(expires)) {
            try {
                params.setExpires(Integer.parseInt(expires));
                if (params.getExpires() < S3Config.MIN_EXPIRES.get() ||
                        params.getExpires() > S3Config.MAX_EXPIRES.get())
                    throw new S3Exception(S3ErrorCode.InvalidArgument);
            } catch (NumberFormatException e) {
                throw new S3Exception(S3ErrorCode.InvalidArgument, e);
            }
        }
        // The policy date becomes the timestamp checked against the credential date and the
        // expiry.
        params.setTimestamp(policy.getDate());
        params.setPayloadHash(UNSIGNED_PAYLOAD_MARKER);
        // we don't calculate the signature here - the signature is given by the
        // user input
        params.setSignature("unused");
        // An empty, immutable list: no headers take part in the policy signature.
        params.setSignedHeaders(ImmutableList.of());
        return params;
    }

    @Override
    public boolean canAuthenticate(
            final Map<String, String> headers,
            final QueryParams query) {
        // Any header starting with the V4 prefix is enough; its contents are parsed and checked
        // later.
        String authorization = headers.get("Authorization");
        if (!Strings.isNullOrEmpty(authorization) &&
                authorization.startsWith(AUTH_HEADER_PREFIX)) {
            return true;
        }
        // The algorithm name is compared ignoring case. X-Amz-Date and X-Amz-Expires are not
        // required for a request to be claimed here.
        if (query.containsParam(QueryParameter.X_AMZ_ALGORITHM) &&
                ALGORITHM_ID.equalsIgnoreCase(
                        query.getFirstValue(QueryParameter.X_AMZ_ALGORITHM)) &&
                query.containsParam(QueryParameter.X_AMZ_CREDENTIAL) &&
                query.containsParam(QueryParameter.X_AMZ_SIGNEDHEADERS) &&
                query.containsParam(QueryParameter.X_AMZ_SIGNATURE))
            return true;
        return false;
    }

    /**
     * Same byte-wise comparison as in the V2 authenticator, with no early exit on the first
     * differing byte.
     */
    private static boolean signaturesMatch(String expected, String actual) {
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Converts provider failures into InternalError so callers handle only S3Exception.
     */
    private String lookupSecretKey(String key) throws S3Exception {
        try {
            return extractor.lookupSecretKey(key);
        } catch (ErrorResponseException e1) {
            throw new S3Exception(S3ErrorCode.InternalError, e1);
        }
    }
}
