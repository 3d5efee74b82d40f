package com.peldavik.client.bucket;

import com.peldavik.proto.DIRBUCKETS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A bucket's CORS rules as the answers to browser requests apply them: a request from an origin
 * that a rule allows, with a method the rule allows (for a preflight OPTIONS, the method asked
 * for), gets the rule's Access-Control-* headers. DEFAULT, for requests without a bucket, has no
 * rules.
 */
public class CorsPolicy {

    public static final CorsPolicy DEFAULT =
            new CorsPolicy(DIRBUCKETS.CORSConfiguration.getDefaultInstance());

    private static final String ORIGIN = "Origin";
    private static final String REQUEST_METHOD = "Access-Control-Request-Method";
    private static final String REQUEST_HEADERS = "Access-Control-Request-Headers";

    private final DIRBUCKETS.CORSConfiguration configuration;

    public CorsPolicy(DIRBUCKETS.CORSConfiguration configuration) {
        // Null becomes the empty configuration, so no later step has to check for null.
        this.configuration = configuration == null
                ? DIRBUCKETS.CORSConfiguration.getDefaultInstance() : configuration;
    }

    /** The headers every answer to a browser (a request with an Origin) carries. */
    public Map<String, String> baseHeaders(Map<String, String> requestHeaders) {
        Map<String, String> headers = new HashMap<>();
        if (header(requestHeaders, ORIGIN) != null) {
            // Vary lists the request headers the answer depends on, so caches keep answers for
            // different origins apart. It is set even when no rule matches.
            headers.put("Vary", ORIGIN + ", " + REQUEST_HEADERS + ", " + REQUEST_METHOD);
        }
        return headers;
    }

    /** The headers of the answer to a bucket listing (a GET on the service). */
    public Map<String, String> listingHeaders(Map<String, String> requestHeaders) {
        // A listing has no bucket, so only the base headers come back.
        return corsHeaders("GET", requestHeaders, false, false);
    }

    /**
     * The base headers, and those of the first rule allowing the request's origin and method.
     * Only requests on a bucket or its objects are subject to a bucket's rules.
     */
    public Map<String, String> corsHeaders(String method, Map<String, String> requestHeaders,
            boolean hasBucketName, boolean hasObjectName) {
        Map<String, String> headers = baseHeaders(requestHeaders);
        String origin = header(requestHeaders, ORIGIN);
        // Without an Origin the request is not cross-origin; without a bucket there are no rules
        // to apply.
        if (origin == null || !hasBucketName) {
            return headers;
        }
        // A preflight asks about the method in Access-Control-Request-Method. If that header is
        // missing, no rule matches. Methods compare case-sensitively, so "get" does not match
        // "GET".
        String requestedMethod = "OPTIONS".equalsIgnoreCase(method)
                ? header(requestHeaders, REQUEST_METHOD) : method;
        for (DIRBUCKETS.CORSRule rule : configuration.getCorsRuleList()) {
            if (!originMatches(rule.getAllowedOrigin(), origin)
                    || !rule.getAllowedMethodList().contains(requestedMethod)) {
                continue;
            }
            headers.put("Access-Control-Allow-Origin",
                    "*".equals(rule.getAllowedOrigin()) ? "*" : origin);
            headers.put("Access-Control-Allow-Methods",
                    String.join(", ", rule.getAllowedMethodList()));
            String requestedHeaders = header(requestHeaders, REQUEST_HEADERS);
            if (requestedHeaders != null && rule.getAllowedHeaderCount() > 0) {
                List<String> allowedHeaders = new ArrayList<>();
                for (String name : requestedHeaders.split(",")) {
                    String trimmed = name.trim();
                    for (String allowed : rule.getAllowedHeaderList()) {
                        // Header names compare case-insensitively and may hold one "*", using the
                        // same pattern match as origins. Empty names from ",," are skipped.
                        if (!trimmed.isEmpty() && originMatches(allowed.toLowerCase(Locale.ROOT),
                                trimmed.toLowerCase(Locale.ROOT))) {
                            allowedHeaders.add(trimmed);
                            break;
                        }
                    }
                }
                if (!allowedHeaders.isEmpty()) {
                    headers.put("Access-Control-Allow-Headers", String.join(", ", allowedHeaders));
                }
            }
            if (rule.getExposeHeaderCount() > 0) {
                headers.put("Access-Control-Expose-Headers",
                        String.join(", ", rule.getExposeHeaderList()));
            }
            if (rule.hasMaxAgeSeconds()) {
                headers.put("Access-Control-Max-Age", Integer.toString(rule.getMaxAgeSeconds()));
            }
            // Only the first matching rule applies, so the order of the rules matters.
            break;
        }
        return headers;
    }

    /** An allowed origin may hold one "*" standing for any text. */
    private static boolean originMatches(String allowed, String origin) {
        int star = allowed.indexOf('*');
        if (star < 0) {
            return allowed.equals(origin);
        }
        // The length check keeps the prefix and suffix from overlapping. For example, "a*a"
        // against origin "a" fails, because 1 < 3 - 1.
        return origin.length() >= allowed.length() - 1
                && origin.startsWith(allowed.substring(0, star))
                && origin.endsWith(allowed.substring(star + 1));
    }

    private static String header(Map<String, String> headers, String name) {
        // Header names are case-insensitive, so the keys are scanned; the first matching key wins.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
