/*
 * Verifies requests signed with the older HMAC-SHA1 scheme, where the credentials arrive either as
 * an "AWS key:signature" Authorization header or as AWSAccessKeyId, Signature and Expires query
 * parameters. authenticate first asks canAuthenticate, then pulls the key and signature, looks up
 * the secret through the AuthProvider, signs several candidate resource strings and accepts the
 * request if any one of them matches. resolvePrincipal handles browser POST uploads by signing the
 * policy text alone. getCanonicalResource and encodeObjectKey build the URL-encoded resource
 * variants that authenticate tries.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl2.PostPolicy;
import com.peldavik.s3.acl2.QueryParameter;
import com.peldavik.s3.acl2.QueryParams;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.acl2.S3ErrorCode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Authenticate a request using Signature Version 2.
 *
 */
class SigV2Authenticator
        implements SignatureAuthenticator {

    /**
     * The trailing space is part of the prefix, so "AWS4-HMAC-SHA256 ..." headers never match here
     * and are left to the V4 authenticator.
     */
    private static final String AWS_PREFIX = "AWS ";
    /**
     * Source of secret keys and principals, keyed by access key id; every path that accepts a
     * signature ends in a call to it.
     */
    private final AuthProvider extractor;

    SigV2Authenticator(AuthProvider extractor) {
        this.extractor = extractor;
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
        // Requests without any V2 credentials are treated as anonymous rather than rejected, so a
        // plain unsigned request passes through.
        if (!canAuthenticate(headers, query))
            return AuthContext.getAnonymous();

        // Retrieve the auth header, from headers or query parameters
        String sigAccessKeyId = "";
        String sigSignature = "";
        String authorization = headers.get("Authorization");
        if (!Strings.isNullOrEmpty(authorization)
                && authorization.startsWith(AWS_PREFIX)) {
            // The split happens after the prefix. For example, "AWS AKID:abc=" gives ["AKID",
            // "abc="]. "AWS AKID:" gives a single part, because String.split drops trailing empty
            // strings. A signature containing another colon gives three parts. Either of those
            // leaves both values empty and sends control to the query fallback.
            String[] split = authorization.substring(AWS_PREFIX.length())
                    .split(":");

            // check compliance (i.e. one colon)
            if (split.length == 2) {
                sigAccessKeyId = split[0];
                sigSignature = split[1];
            }
        }

        // not able to retrieve from headers. try query
        if (sigAccessKeyId.isEmpty() || sigSignature.isEmpty()) {
            // Presigned-URL form: the header was absent or malformed, so the credentials and
            // expiry are taken from the query string.
            sigAccessKeyId = query.getFirstValue(QueryParameter
                    .AWS_ACCESS_KEY_ID);
            sigSignature = query.getFirstValue(QueryParameter.SIGNATURE);
            long expires;
            try {
                // Expires is compared with Clock.currentTimeSeconds, so it is in the same seconds
                // unit. A value equal to the current second still passes. Non-numeric text, or a
                // number beyond the int range, throws NumberFormatException and becomes
                // InvalidArgument. A past value becomes SignatureDoesNotMatch.
                expires = Integer.parseInt(query.getFirstValue(QueryParameter.EXPIRES));
                if (Clock.currentTimeSeconds() > expires)
                    throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
            } catch (NumberFormatException e) {
                throw new S3Exception(S3ErrorCode.InvalidArgument);
            }
        }

        // Catches credentials that came back null or empty from the query fallback, so the secret
        // lookup below always receives a non-empty key.
        if (Strings.isNullOrEmpty(sigAccessKeyId)
                || Strings.isNullOrEmpty(sigSignature))
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);

        // Resolve the AWS secret key.
        String lookupSecretKey;
        try {
            // A provider failure is reported as InternalError, not as an authentication failure.
            lookupSecretKey = extractor.lookupSecretKey(sigAccessKeyId);
        } catch (ErrorResponseException e1) {
            throw new S3Exception(S3ErrorCode.InternalError, e1);
        }

        // calculate the expected signature signature
        String awsSecret = lookupSecretKey;
        // A set, so candidate resources that produce the same signature are compared only once.
        Set<String> computedSignatures = Sets.newHashSet();

        Set<String> resourcesURIs = Sets.newHashSet();
        // The candidates go into a set, so identical strings collapse. For a bucket-only path,
        // both calls to getCanonicalResource return "/bucket/" and that string is kept once.
        if (p.hasBucketName() && !p.hasObjectName())
            resourcesURIs.add(p.toPrefixString());
        // add the canonical resource with and without encoded slashes
        resourcesURIs.add(getCanonicalResource(p, false));
        // Object "a b/c" yields "/bucket/a%20b/c" without slash encoding and "/bucket/a%20b%2Fc"
        // with it. Clients that escape slashes still match.
        resourcesURIs.add(getCanonicalResource(p, true));
        resourcesURIs.add(p.getKey());

        // sign the actual uri + original resource path
        for (String resourceUri : resourcesURIs) {
            // Only the resource differs between iterations; the method, headers and query fed to
            // SigningUtils.buildStringToSign are the same for every candidate.
            String canonicalString =
                    SigningUtils.buildStringToSign(request.getMethod(),
                            resourceUri,
                            headers,
                            query);
            try {
                String signature = SigningUtils.hmacHexDigest(
                        canonicalString, awsSecret, HmacAlgorithm.HmacSHA1);
                computedSignatures.add(signature);
            } catch (InvalidKeyException | NoSuchAlgorithmException e) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
                throw new S3Exception(S3ErrorCode.InternalError, e);
            }
        }

        // "|=" evaluates every candidate with no early exit. The request is accepted if at least
        // one computed signature equals the sent one.
        boolean matched = false;
        for (String computedSignature : computedSignatures)
            matched |= signaturesMatch(computedSignature, sigSignature);
        if (!matched) {
            // The log lists the sent signature and every candidate path, which helps trace which
            // canonical form a client used.
            Logging.logMessage(Logging.LEVEL_INFO, this, "Calculated " +
                            "signatures do not match with the sent one " +
                            "(%s)." +
                            " Actual resource path (%s), " +
                            "expected resource paths (%s).",
                    sigSignature,
                    p,
                    Joiner.on(",").join(resourcesURIs));
            throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
        }
        // Reached only after a match; the principal for the access key is wrapped in a new
        // AuthContext.
        return new AuthContext(
                extractor.authenticate(sigAccessKeyId));
    }

    @Override
    public boolean canAuthenticate(
            final Map<String, String> headers,
            final QueryParams query) {
        // Unlike authenticate, this splits the whole header value, prefix included. "AWS AKID:sig"
        // gives ["AWS AKID", "sig"], so exactly one colon is required.
        String heads = headers.get("Authorization");
        if (!Strings.isNullOrEmpty(heads)
                && heads.startsWith(AWS_PREFIX)) {
            String[] split = heads.split(":");
            // we at least need key and signature
            if (split.length == 2)
                return true;
        }

        // All three parameters must be present. Their values are not checked here; authenticate
        // parses and validates them.
        if (query.containsParam(QueryParameter.AWS_ACCESS_KEY_ID)
                && query.containsParam(QueryParameter.EXPIRES)
                && query.containsParam(QueryParameter.SIGNATURE))
            return true;

        return false;
    }


    /**
     * The POST-form variant: the HMAC-SHA1 covers only the policy text returned by getPolicy, with
     * no method, resource or headers. On a match the principal is returned directly, without an
     * AuthContext.
     */
    @Override
    public S3Principal resolvePrincipal(PostPolicy policy,
                                        String sigAccessKeyId,
                                        String sigSignature) {
        String lookupSecretKey;
        try {
            lookupSecretKey = extractor.lookupSecretKey(sigAccessKeyId);
        } catch (ErrorResponseException e1) {
            throw new S3Exception(S3ErrorCode.InternalError, e1);
        }

        // calculate the expected signature signature
        String awsSecretKey = lookupSecretKey;
        String signature;
        try {
            signature = SigningUtils.hmacHexDigest(policy.getPolicy(),
                    awsSecretKey,
                    HmacAlgorithm.HmacSHA1);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        if (!signaturesMatch(signature, sigSignature)) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Calculated " +
                            "signature" +
                            " does not match with the sent one '%s'" +
                            " for policy '%s'.",
                    sigSignature,
                    policy.getPolicy()
            );
            throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch);
        }
        return extractor.authenticate(sigAccessKeyId);
    }

    /**
     * MessageDigest.isEqual compares the full byte arrays instead of stopping at the first
     * differing byte. Arrays of different length are unequal.
     */
    private static boolean signaturesMatch(String expected, String actual) {
        return MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the canonical resource path of the given S3 path.
     */
    private static String getCanonicalResource(
            final S3Path p, boolean encodeSlashes) throws S3Exception {
        // The assert runs only when assertions are enabled; otherwise a null path fails at
        // hasBucketName.
        assert p != null;
        // use an empty path if none is provided
        if (!p.hasBucketName())
            return "/";
        // Bucket "b" with no object gives "/b/". With object "x y" it gives "/b/x%20y".
        return "/" + p.getBucketName()
                + "/"
                + (p.hasObjectName() ?
                encodeObjectKey(
                        p.getObjectName(), encodeSlashes) : "");
    }

    /**
     * Four literal alternatives. Pattern.quote is needed because "+" and "*" are regex
     * metacharacters.
     */
    private static final Pattern ENCODING_PATTERN = Pattern.compile(
            Pattern.quote("+") + "|"
                    + Pattern.quote("%7E") + "|"
                    + Pattern.quote("*") + "|"
                    + Pattern.quote("%2F"));

    private static String encodeObjectKey(String objectKey,
                                          boolean encodeSlashes)
            throws S3Exception {
        // A null key contributes an empty suffix, so the resource ends with the bucket's slash.
        if (objectKey == null)
            return "";
        // URLEncoder does not encode like AWS does, so the differences
        // are replaced afterwards:
        // + -> %20
        // %7E -> ~
        // * -> %2A
        // %2F -> / unless slashes stay encoded
        String encoded;
        try {
            // UTF-8 must be supported by every Java platform, so the catch only maps an impossible
            // checked exception to InternalError.
            encoded = URLEncoder.encode(objectKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        Matcher matcher = ENCODING_PATTERN.matcher(encoded);
        StringBuffer sb = new StringBuffer(encoded.length());
        // Each match is rewritten in place. "a b*~/x" is encoded by URLEncoder as "a+b*%7E%2Fx"
        // and becomes "a%20b%2A~/x", or "a%20b%2A~%2Fx" when slashes stay encoded.
        while (matcher.find()) {
            String replacement = matcher.group(0);
            switch (replacement) {
                case "+":
                    replacement = "%20";
                    break;
                case "%2F":
                    if (!encodeSlashes)
                        replacement = "/";
                    break;
                case "%7E":
                    replacement = "~";
                    break;
                case "*":
                    replacement = "%2A";
                    break;
            }
            // appendReplacement treats "$" and "\" in the replacement specially. None of the four
            // replacement strings contain them, so no quoting is needed.
            matcher.appendReplacement(sb, replacement);
        }
        // Copies the text after the last match. Without it, everything following the final token
        // would be lost.
        matcher.appendTail(sb);
        return sb.toString();
    }

}
