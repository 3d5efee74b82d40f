package com.peldavik.s3;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Percent-encoding of S3 object keys and URL paths (RFC 3986: only unreserved characters stay). */
public final class PathEncoder {

    private PathEncoder() {}

    /** Encodes the string as UTF-8; A-Z, a-z, 0-9, '-', '_', '.' and '~' stay as they are. */
    public static String encode(String s) throws UnsupportedEncodingException {
        // URLEncoder encodes form data: it writes a space as '+', leaves '*' and encodes '~';
        // these replacements give RFC 3986 form.
        return URLEncoder.encode(s, "UTF-8")
                .replace("+", "%20")
                .replace("*", "%2A")
                .replace("%7E", "~");
    }

    /** Encodes each segment of the path; the slashes between them stay. */
    public static String encodePath(String path) throws UnsupportedEncodingException {
        // The limit -1 keeps trailing empty segments, so "a//b/" comes back with all three
        // slashes.
        String[] segments = path.split("/", -1);
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                encoded.append('/');
            }
            encoded.append(encode(segments[i]));
        }
        return encoded.toString();
    }
}
