package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.s3.acl2.QueryParameter;
import com.peldavik.s3.acl2.QueryParams;
import com.peldavik.util.Codec;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Utility methods shared by authentication classes. */
public abstract class SigningUtils {
    private static final String SHA256_ALGORITHM = "SHA-256";

    private SigningUtils() {}

    /**
     * Builds AWS S3 request string to sign.
     *
     * @param method HTTP request verb
     * @param canonicalizedResource request URI path
     * @param headers HTTP headers
     * @param queryParams query parameters
     * @return String to sign.
     */
    static String buildStringToSign(
            final String method,
            final String canonicalizedResource,
            final Map headers,
            final QueryParams queryParams) {
        // Fields are appended in a fixed order, each ending in a newline, with the expires value
        // taking the Date line; a missing Content-MD5 or Content-Type still leaves an empty
        // line so the layout stays positional.
        final StringBuilder builder = new StringBuilder();
        builder.append(method + "\n");
        builder.append(headers.getOrDefault("Content-MD5", "") + "\n");
        builder.append(headers.getOrDefault("Content-Type", "") + "\n");
        if (queryParams.containsParam(QueryParameter.EXPIRES)) {
            // A query-string expiry is written in place of the Date line.
            builder.append(queryParams.getFirstValue(QueryParameter.EXPIRES) + "\n");
        // If an x-amz-date header is set, only an empty line takes the place of the Date header.
        } else if (!Strings.isNullOrEmpty((String) headers.get("x-amz-date"))) {
            builder.append("\n");
        } else {
            builder.append(headers.getOrDefault("Date", "") + "\n");
        }
        // Sort x-amz- headers.
        final SortedMap<String, String> amzHeaders = new TreeMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // Only lower-case "x-amz-" names match, so mixed-case headers are left out of the
            // signature.
            if (key.startsWith("x-amz-")) {
                value = value.trim();
                // A repeated key has its values joined with commas, in iteration order, for
                // example "a" and "b" become "a,b".
                if (!Strings.isNullOrEmpty(amzHeaders.get(key))) {
                    value = amzHeaders.get(key) + "," + value;
                }
                amzHeaders.put(key, value);
            }
        }
        for (final Map.Entry<String, String> entry : amzHeaders.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            builder.append(key + ":");
            if (value != null) {
                // Line breaks inside a value would split a header line, so they are folded to
                // spaces.
                builder.append(value.replaceAll("\n", " "));
            }
            builder.append("\n");
        }
        builder.append(canonicalizedResource);
        // The subresource part of the query string follows the path directly, with no separator
        // added here.
        builder.append(queryParams.subresourceString());
        return builder.toString();
    }

    /**
     * Both the data and the key are taken as UTF-8; the MAC is returned hex-encoded.
     */
    static String hmacHexDigest(
            final String data,
            final String secret,
            final HmacAlgorithm algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        return Codec.toHex(
                hmac(
                        data.getBytes(StandardCharsets.UTF_8),
                        secret.getBytes(StandardCharsets.UTF_8),
                        algorithm));
    }

    /**
     * Computes the HMAC of the given data.
     *
     * @param data the data that needs to be signed
     * @param secretKey the secret key
     * @param algorithm the HMAC algorithm
     * @return the calculated HMAC
     */
    public static byte[] hmac(
            byte[] data,
            byte[] secretKey,
            com.peldavik.s3.auth.HmacAlgorithm algorithm) {

        try {
            // The algorithm's toString() must be a JCE MAC name, since it is used both to look up
            // the Mac and to name the key.
            final Mac mac = Mac.getInstance(algorithm.toString());
            mac.init(new SecretKeySpec(secretKey, algorithm.toString()));
            return mac.doFinal(data);
        } catch (final Throwable $ex) {
            throw lombok.Lombok.sneakyThrow($ex);
        }
    }

    /**
     * @param text The text to be hashed
     * @return The SHA-256 hash
     */
    static byte[] sha256(final String text) {
        final MessageDigest sha256 = newSha256Digest();
        return sha256.digest(text.getBytes(StandardCharsets.UTF_8));
    }

    static MessageDigest newSha256Digest() {
        try {
            // Every Java platform must provide SHA-256, so the catch branch counts as a fatal
            // error rather than a recoverable one.
            return MessageDigest.getInstance(SHA256_ALGORITHM);
        } catch (NoSuchAlgorithmException ex) {
            // Should never happen
            FatalErrorHandler.handle(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Indexed by char value; anything at or above 256 is never marked and so is always encoded.
     */
    private static final BitSet UNRESERVED_CHARS = new BitSet(256);
    private static final BitSet PATH_SAFE_CHARS;

    static {

        // a-z
        for (int i = 'a'; i <= 'z'; i++) {
            UNRESERVED_CHARS.set(i);
        }

        // A-Z
        for (int i = 'A'; i <= 'Z'; i++) {
            UNRESERVED_CHARS.set(i);
        }

        // 0-9
        for (int i = '0'; i <= '9'; i++) {
            UNRESERVED_CHARS.set(i);
        }

        // Remaining unreserved characters.
        UNRESERVED_CHARS.set('-');
        UNRESERVED_CHARS.set('.');
        UNRESERVED_CHARS.set('_');
        UNRESERVED_CHARS.set('~');

        // '%' is kept so an already percent-encoded path is not encoded a second time.
        PATH_SAFE_CHARS = new BitSet(256);

        // Left unencoded when path safe characters are kept.
        PATH_SAFE_CHARS.set('/');
        PATH_SAFE_CHARS.set('%');
    }

    /**
     * Percent-encodes all characters except the unreserved ones and, if requested, the path safe
     * ones.
     */
    public static String urlEncode(CharSequence input, boolean keepPathSafeCharacters) {

        try {
            if (input == null) {
                return "";
            }

            StringBuilder encoded = new StringBuilder(input.length());
            // Marks the start of the current run of characters that pass through unchanged; runs
            // are copied in one append.
            int notEncodedStart = 0;

            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (UNRESERVED_CHARS.get(c) || (keepPathSafeCharacters && PATH_SAFE_CHARS.get(c))) {
                    continue;
                }

                // Take everything that was skipped and is in order, taking care of overflows
                if (notEncodedStart <= i) {
                    encoded.append(input, notEncodedStart, i);
                    notEncodedStart = i + 1;
                }

                // Spaces become %20 rather than URLEncoder's '+'.
                if (c == ' ') {
                    encoded.append("%20");
                } else if (c == '*') {
                    encoded.append("%2A");
                } else if (Character.isHighSurrogate(c) && i + 1 < input.length()
                        && Character.isLowSurrogate(input.charAt(i + 1))) {
                    // A surrogate pair is encoded together so it forms one valid UTF-8 sequence.
                    encoded.append(URLEncoder.encode(input.subSequence(i, i + 2).toString(),
                            StandardCharsets.UTF_8.toString()));
                    i++;
                    notEncodedStart = i + 1;
                } else {
                    // Other chars are encoded on their own.
                    encoded.append(URLEncoder.encode(Character.toString(c), StandardCharsets.UTF_8.toString()));
                }
            }

            // Copies the trailing run that had no character after it to trigger the copy.
            if (notEncodedStart < input.length()) {
                encoded.append(input, notEncodedStart, input.length());
            }

            return encoded.toString();
        } catch (final Throwable $ex) {
            throw lombok.Lombok.sneakyThrow($ex);
        }
    }
}
