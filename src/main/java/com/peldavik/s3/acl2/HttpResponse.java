/*
 * Carries a status code, header map and optional body stream to the caller, together with a metric
 * timer that complete() stops. The byte-array constructors copy the headers and add
 * Content-Length; the others keep the given map, replacing only null with an empty one.
 */
package com.peldavik.s3.acl2;

import com.peldavik.metrics.MetricTimer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpResponse {

    final static Charset CHARSET =  StandardCharsets.UTF_8;

    private final Integer statusCode;
    private final Map<String, String> headers;
    private final InputStream body;
    private final MetricTimer responseContext;

    public HttpResponse(MetricTimer responseContext) {
        // No headers, no body and no status: isEmpty() is true and the status reads as 200.
        this(null, new HashMap<>(), null, responseContext);
    }

    public HttpResponse(byte[] body, MetricTimer responseContext) {
        this(null, body, responseContext);
    }

    public HttpResponse(Map<String, String> headers, byte[] body, MetricTimer responseContext) {
        // The given headers are sent along with Content-Length. An empty array gives a
        // null body, but "Content-Length: 0" is still set.
        this(null, withContentLength(headers, body.length), (body.length > 0 ? new ByteArrayInputStream(body) : null), responseContext);
    }

    public HttpResponse(Map<String, String> headers, InputStream body, MetricTimer responseContext) {
        this(null, headers, body, responseContext);
    }

    public HttpResponse(Integer statusCode, Map<String, String> headers, InputStream body, MetricTimer responseContext) {
        this.statusCode = statusCode;
        this.headers = headers == null ? new HashMap<>() : headers;
        this.body = body;
        this.responseContext = responseContext;
    }

    public int getStatusCode() {
        // A null status, which every constructor but the last one passes, reports as 200.
        return statusCode != null ? statusCode : 200;
    }

    public InputStream getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * True only when neither headers nor a body were given; a byte-array body, even an empty one,
     * adds Content-Length, so such a response is never empty.
     */
    public boolean isEmpty() {
        return headers.isEmpty() && body == null;
    }

    public void complete() {
        responseContext.stop();
    }

    private static Map<String, String> withContentLength(Map<String, String> headers, int responseLength) {
        Map<String, String> result = new HashMap<>();
        if (headers != null) {
            result.putAll(headers);
        }
        // Added after the caller's headers, so a caller-supplied Content-Length under the same key
        // is overwritten; a 5-byte body gives "5".
        result.putAll(contentLengthHeader(responseLength));
        return result;
    }

    private static Map<String, String> contentLengthHeader(int responseLength) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Length", String.valueOf(responseLength));
        return headers;
    }
}
