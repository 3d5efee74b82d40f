/*
 * Static helpers for S3 request handling: copying request headers into a map while capping their
 * total size, splitting a raw query string into decoded parameters, setting standard response
 * headers, and rebuilding a resource string with query parameters. The helpers keep no state of
 * their own. The only shared value is the configured Connection header, which is read on each
 * call.
 */
package com.peldavik.s3.request;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.s3.S3Config;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.acl2.ContentTypes;
import com.peldavik.s3.acl2.HttpDates;
import com.peldavik.s3.acl2.S3ErrorCode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;

import lombok.SneakyThrows;

public class HttpUtils {

    /**
     * The empty default means no Connection header is sent unless one is configured.
     */
    private static final StringConstant connectionHeaderKey =
            new StringConstant("s3.reponseHeader.connectionDefault", "");

    @SneakyThrows
    public static Map headersToMap(HttpServletRequest request) {
        Map map = new ParsedQuery();
        Enumeration<String> headerNames = request.getHeaderNames();

        // The running total counts the characters of every header name plus its trimmed value. For
        // example, a "Host" header with value "a.b" adds 4 + 3 = 7.
        long sum = 0;
        while (headerNames.hasMoreElements()) {
            String key = headerNames.nextElement();
            // getHeader returns only the first value of a repeated header, so later values are not
            // copied into the map.
            String val = request.getHeader(key);
            if (val != null) {
                val = val.trim();
            }

            map.put(key, val);

            sum += key.length();
            sum += Strings.isNullOrEmpty(val) ? 0 : val.length();

            // The limit is checked after each header is added, so the request fails as soon as the
            // total passes the limit. A total exactly equal to the limit is accepted.
            if (sum > S3Config.maxMetadataSize.get()) {
                throw new S3Exception(S3ErrorCode.MetadataTooLarge);
            }
        }
        return map;
    }

    @SneakyThrows
    public static ParsedQuery parseQuery(String query) {
        ParsedQuery q = new ParsedQuery();

        try {
            if (!Strings.isNullOrEmpty(query)) {
                // For example, "a=1&b" yields a -> "1" and b -> null.
                for (String param : query.split("&")) {
                    // The limit of 2 keeps any further '=' inside the value, so "x=a=b" gives key
                    // "x" and value "a=b".
                    final String[] parts = param.split("=", 2);

                    Preconditions.checkArgument(parts.length == 1 || parts.length == 2);

                    // Both "k=" and "k" record k with a null value. Only the value is URL-decoded;
                    // the key is stored as written.
                    if (parts.length == 2 && !Strings.isNullOrEmpty(parts[1])) {
                        Preconditions.checkArgument(!Strings.isNullOrEmpty(parts[0]));
                        final String value = URLDecoder.decode(parts[1], StandardCharsets.UTF_8.name());

                        q.addParameter(parts[0], value);
                    } else {
                        q.addParameter(parts[0], null);
                    }
                }
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            // Failed Preconditions checks and malformed percent escapes, which URLDecoder reports
            // as IllegalArgumentException, both become InvalidArgument.
            throw new S3Exception(S3ErrorCode.InvalidArgument, e);
        }

        return q;
    }

    public static void setResponseHeaders(HttpServletResponse response, String serverName, boolean isText) {
        if (!Strings.isNullOrEmpty(connectionHeaderKey.get())) {
            response.setHeader("Connection", connectionHeaderKey.get());
        }
        if (!Strings.isNullOrEmpty(serverName)) {
            response.setHeader("Server", serverName);
        }
        response.setHeader("Date", HttpDates.formatRfc1123(Clock.currentTimeMillis()));

        if (isText) {
            // Only text responses get the response content type and UTF-8 encoding.
            response.setContentType(ContentTypes.RESPONSE_TYPE);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Keys and values are appended without URL encoding, in the map's iteration order. A null or
     * empty value produces a bare key, so "/b" with {uploads: null} becomes "/b?uploads".
     */
    public static String appendQuery(String resource, Map<String, String> quotaQueryParameters) {
        StringBuilder res = new StringBuilder(resource);
        if (!quotaQueryParameters.isEmpty()) {
            boolean first = true;
            for (Map.Entry<String, String> e : quotaQueryParameters.entrySet()) {
                if (first) {
                    res.append("?");
                    first = false;
                } else {
                    res.append("&");
                }
                if (Strings.isNullOrEmpty(e.getValue())) {
                    res.append(e.getKey());
                } else {
                    res.append(e.getKey() + "=" + e.getValue());
                }
            }
        }
        return res.toString();
    }
}
