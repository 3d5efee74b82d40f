/*
 * Builds a text snapshot of one request for RequestLog's diagnostic listing. The constructor
 * formats the protocol, method, URI, selected headers, client, query and every header into a fixed
 * string. recordResponse later stores the status, response headers and end time, and may drop the
 * record from its owning log. The setters fill in the bucket, error and form fields as processing
 * goes on. Fields written after construction are volatile so that describeAll can read them from
 * another thread, and toString assembles whatever has been recorded so far.
 */
package com.peldavik.s3.request;

import com.google.common.base.Strings;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.util.UnitFormatter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * Stores a textual record of a request, its response, the requested bucket and an error, if any.
 */
public class RequestRecord {

    // init on request start
    private final String requestInfo;
    /**
     * Taken from nanoTime, so it is only meaningful for computing elapsed time against endNanos.
     */
    private final long startNanos;

    /**
     * The owning log, used by recordResponse to read removeCompleted and to remove this record
     * from its queue.
     */
    final RequestLog log;

    // updated on finish of processing
    private volatile long endNanos;
    private volatile Throwable error;
    private volatile S3Path bucket;
    private volatile String responseInfo;

    // updated during processing
    private volatile String formFields;

    public RequestRecord(final RequestLog requestLog, final String requestId,
            final HttpServletRequest r) {

        log = requestLog;
        startNanos = System.nanoTime();

        final StringBuilder sb = new StringBuilder();

        sb.append("Request (id " + requestId + ")\n");
        sb.append(" Protocol            : " + r.getProtocol() + "\n");
        sb.append(" Method              : " + r.getMethod() + "\n");
        sb.append(" URI                 : " + r.getRequestURI() + "\n");
        sb.append(" Authorization       : " + r.getHeader("Authorization") + "\n");
        sb.append(" Date                : " + r.getHeader("Date") + "\n");
        sb.append(" Host                : " + r.getHeader("Host") + "\n");
        sb.append(
                " Server              : " + r.getServerName() + "\n");
        sb.append(
                " Client              : " + r.getRemoteUser() + "@" +
                        r.getRemoteHost() + "/" + r.getRemoteAddr() + ":" +
                        r.getRemotePort() +
                        "\n");
        sb.append(" Expect              : " + r.getHeader("Expect") + "\n");
        sb.append(" x-amz-content-sha256: " + r.getHeader("x-amz-content-sha256") + "\n");
        sb.append(" x-amz-date          : " + r.getHeader("x-amz-date") + "\n");
        sb.append(" x-amz-security-token: " + r.getHeader("x-amz-security-token") + "\n");
        try {
            // URLDecoder throws on a null query or a malformed escape. Any such failure falls
            // through to the raw query line, which prints "null" when there is no query.
            sb.append(" Query (UTF8)        : " + URLDecoder.decode(r.getQueryString(), "UTF-8") +
                    "\n");
        } catch (Throwable t) {
            // fall back to the raw query string
            sb.append(" Query               : " + r.getQueryString() + "\n");
        }

        sb.append(" Content-Type        : " + r.getContentType() + "\n");
        sb.append(" Content-Length      : " + r.getContentLength() + "\n");
        sb.append(" Content-MD5         : " + r.getHeader("Content-MD5") + "\n");

        sb.append(" Additional headers: \n");
        // The header names are copied into a list, and each header's values are printed as a list,
        // for example "[a, b]".
        for (Iterator<String> it = Collections.list(r.getHeaderNames()).iterator(); it.hasNext(); ) {
            final String name = it.next();
            sb.append("    " + name +
                    ": " + (r.getHeaders(name) == null ?
                    "null" :
                    Arrays.toString(Collections.list(r.getHeaders(name)).toArray())) +
                    "\n");
        }

        requestInfo = sb.toString();
    }

    public void recordResponse(final HttpServletResponse response) {
        // first record end time
        endNanos = System.nanoTime();

        final StringBuilder sb = new StringBuilder();

        sb.append("Response\n");
        sb.append(" Status code         : " + response.getStatus() + "\n");
        sb.append(" Headers: \n");
        for (final String name : response.getHeaderNames()) {
            sb.append(
                    "    " + name + ": " +
                            (response.getHeaders(name) == null ? "null" :
                                    response.getHeaders(name).toString()) +
                            "\n");
        }

        responseInfo = sb.toString();

        // Only responses below 300 are removed when removeCompleted is set, so a 204 is dropped
        // while a 404 stays listed.
        if (log.removeCompleted && response.getStatus() < 300) {
            log.records.remove(this);
        }
    }

    public void setError(final Throwable t) {
        error = t;
    }

    public void setBucket(final S3Path b) {
        bucket = b;
    }

    public void setFormFields(final String f) {
        formFields = f;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append(requestInfo);

        if (!Strings.isNullOrEmpty(formFields)) {
            sb.append(" POST form fields: \n");
            sb.append(formFields);
        }
        sb.append("Requested bucket     : ");
        // A null bucket and a bucket without a valid name print the same placeholder.
        if (bucket != null) {
            if (!bucket.hasBucketName()) {
                sb.append("- (no valid bucket name in request)\n");
            } else {
                sb.append(bucket.getBucketName() + "\n");
            }
        } else {
            sb.append("- (no valid bucket name in request)\n");
        }

        // endNanos stays 0 until recordResponse runs, so 0 marks a request still in progress.
        if (endNanos > 0) {
            // otherwise still waiting for response
            sb.append(responseInfo);

            sb.append("Processing time      : ");
            // Nanoseconds are divided down to microseconds, so 2,500,000 ns is formatted as 2500
            // µs.
            sb.append(UnitFormatter.formatMicrosDuration((endNanos - startNanos) / 1000));
            sb.append("\n");
        } else {
            sb.append("Processing in progress, no response sent yet.\n");
        }

        // The error is printed whether or not a response was recorded.
        if (error != null) {
            sb.append("Error (internal message)\n");
            sb.append("  ");
            sb.append(error.toString());
            sb.append("\n");
        }

        return sb.toString();
    }
}
