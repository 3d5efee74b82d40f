/*
 * Holds the state of one S3 request. The constructor authenticates the request (OPTIONS gets an
 * anonymous context), then takes either the multipart POST form path or the plain body path, which
 * fixes the bucket, the principal and both body lengths. Later calls read header values and open
 * the body stream wrapped to match the signing mode. They also hold and return a bandwidth
 * reservation, manage a keep-alive future, and feed the RequestRecord when one was given.
 * setBandwidthLimit is expected at most once, before releaseBandwidth, and setKeepAliveFuture at
 * most once.
 */
package com.peldavik.s3.request;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.s3.S3Config;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl2.PostFormRequest;
import com.peldavik.s3.acl2.QueryParameter;
import com.peldavik.s3.acl2.QueryParams;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Errors;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.auth.AwsChunkedInputStream;
import com.peldavik.s3.auth.BoundedInputStream;
import com.peldavik.s3.auth.PayloadVerifyingInputStream;
import com.peldavik.s3.auth.S3Principal;
import com.peldavik.s3.auth.SignatureAuthenticator;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;

/**
 * Context parameters for an S3 request.
 */
public class RequestContext {
    /**
     * Reported as the client name until setClientName replaces it.
     */
    static final String UNKNOWN_VALUE = "unknown";
    private static final String MULTIPART_CONTENT_TYPE = "multipart/form-data";
    private static final int UNEXPECTED_BODY_BUFFER_SIZE = 8192;

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String requestId;
    private final String operation;
    private final S3Path bucket;
    private final Map headers;
    /**
     * Looked up by the string form of a QueryParameter. A null value marks a name that is present
     * without a value, which findHeaderWithoutValue relies on.
     */
    private final Map headerValues;
    private final AuthContext authenticator;
    /**
     * The principal for the request: the POST form's principal when the form authenticates,
     * otherwise the credentials of the authentication context.
     */
    final S3Principal body;
    private final PostFormRequest multipartUpload;
    /**
     * The raw Content-Length of the body as sent.
     */
    private final long contentLength;
    /**
     * The payload size after aws-chunked decoding. The constructor never lets it go below 0.
     */
    private final long decodedLength;
    private String clientName;

    private ScheduledFuture keepAliveFuture;
    private RequestRecord log;
    private AtomicLong bandwidthCounter;
    /**
     * The bytes handed back by releaseBandwidth. It stays 0 when no limit was set.
     */
    private long reservedBytes;
    private Counter bandwidthLimiter;

    public static final String HEADER_SEPARATOR = ",";

    @SneakyThrows
    RequestContext(HttpServletRequest request, HttpServletResponse response, String requestId,
            String operation, S3Path bucket, Map headers, Map headerValues,
            SignatureAuthenticator authenticator, RequestRecord log) {
        this.request = request;
        this.response = response;
        this.requestId = requestId;
        this.operation = operation;
        this.headers = headers;
        this.headerValues = headerValues;
        this.log = log;

        // the final client name will be set later
        this.clientName = UNKNOWN_VALUE;

        // OPTIONS requests skip signature checking entirely.
        if (isOptions(request)) {
            this.authenticator = AuthContext.getAnonymous();
        } else {
            try {
                this.authenticator =
                        authenticator.authenticate(
                                request,
                                bucket,
                                headers,
                                new QueryParams(request.getQueryString()));
            } catch (UnsupportedEncodingException e) {
                // An UnsupportedEncodingException while building QueryParams from the query string
                // becomes InternalError.
                throw new S3Exception(S3ErrorCode.InternalError, e);
            }

            // Only Jetty's Request type receives the ContextAuthentication; other servlet requests
            // skip this step.
            if (request instanceof Request) {
                // Have to set this when using Jetty!
                ((Request) request).setAuthentication(new ContextAuthentication(this));
            }
        }

        // Matches by prefix, so a value such as "multipart/form-data; boundary=xyz" takes the form
        // path.
        if (request.getContentType() != null &&
                request.getContentType().startsWith(MULTIPART_CONTENT_TYPE)) {
            // A multipart body is only checked as valid when the method is POST.
            S3Errors.requireValid(HttpMethod.POST.is(request.getMethod()));

            this.multipartUpload = new PostFormRequest(request, log);

            // When set the post form credentials take precedence
            S3Principal postPrincipal = this.multipartUpload.authenticate(authenticator);
            if (postPrincipal != null) {
                this.body = postPrincipal;
            } else {
                this.body = this.authenticator.getCredentials();
            }

            // get bucket from request
            String bucketName = bucket.getBucketName();
            // The form is checked against the bucket name taken from the request path.
            multipartUpload.checkBucket(bucketName);
            // On this path the object key comes from the form, not from the URL.
            this.bucket = new S3Path(bucketName, this.multipartUpload.getKey(), "");

            // Both lengths come from the form, since no aws-chunked decoding applies to a POST
            // form.
            contentLength = this.multipartUpload.getContentLength();
            decodedLength = contentLength;

            // The log is null when request collection is disabled, because RequestLog.startRecord
            // then returns null.
            if (log != null) {
                log.setBucket(this.bucket);
            }
        } else {
            this.bucket = bucket;
            this.multipartUpload = null;
            this.body = this.authenticator.getCredentials();

            long parsedContentLength;
            try {
                // A missing Content-Length counts as 0. A non-numeric value throws
                // NumberFormatException, which is reported as InvalidArgument below, as is a bad
                // decoded-length header.
                parsedContentLength = Long
                        .parseLong((String) headers
                                .getOrDefault("Content-Length", String.valueOf(0L)));

                // decoded content length for aws-chunked payload (if not set use content length
                // instead)
                long parsedDecodedContentLength;
                // The decoded length is only read when the body is non-empty and the header is
                // present. For example, Content-Length 1200 with x-amz-decoded-content-length 1024
                // gives decodedLength 1024 and contentLength 1200. A negative decoded value is
                // clamped to 0.
                if (parsedContentLength > 0 &&
                        !Strings.isNullOrEmpty((String) headers.get("x-amz-decoded-content-length"))) 
                                    {
                    parsedDecodedContentLength =
                            Long.parseLong((String) headers.get("x-amz-decoded-content-length"));
                    if (parsedDecodedContentLength > 0) {
                        this.decodedLength = parsedDecodedContentLength;
                    } else {
                        this.decodedLength = 0;
                    }
                } else {
                     // Without a decoded-length header, the decoded length equals Content-Length,
                     // floored at 0.
                     this.decodedLength = parsedContentLength > 0 ? parsedContentLength : 0;
                }

                this.contentLength = parsedContentLength;
            } catch (NumberFormatException e) {
                throw new S3Exception(S3ErrorCode.InvalidArgument, e);
            }
        }
    }

    private boolean isOptions(HttpServletRequest request) {
        // The comparison with "OPTIONS" is exact and case-sensitive.
        return request.getMethod().equals(HttpMethod.OPTIONS.toString());
    }

    public S3Principal getBody() {
        return body;
    }

    @SneakyThrows
    public PostFormRequest getMultipartUpload() {
        if (multipartUpload != null) {
            return multipartUpload;
        } else {
            throw new S3Exception(S3ErrorCode.MalformedPOSTRequest);
        }
    }

    public S3Path getBucket() {
        return bucket;
    }

    public boolean hasHeader(QueryParameter param) {
        return headerValues.containsKey(param.toString());
    }

    /**
     * Returns the first name with a null value in the map's iteration order, or null if every name
     * has a value.
     */
    public String findHeaderWithoutValue() {
        for (Object o : headerValues.entrySet()) {
            final Map.Entry e = (Map.Entry) o;

            if (e.getValue() == null) {
                return (String) e.getKey();
            }
        }

        return null;
    }

    /**
     * Each element is cast to QueryParameter. The loop stops at the first match, and an empty
     * collection returns false.
     */
    public boolean hasAnyHeader(Collection params) {
        for (Object p : params) {
            if (hasHeader((QueryParameter) p)) {
                return true;
            }
        }

        return false;
    }

    public Collection getHeaderNames() {
        return headerValues.keySet();
    }

    public String getHeader(QueryParameter param) {
        return (String) headerValues.get(param.toString());
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getProtocol() {
        return request.getProtocol();
    }

    public String getRequestUrl() {
        return request.getRequestURL().toString();
    }

    public long getDecodedLength() {
        // The assertion runs only when assertions are enabled; the constructor already clamps the
        // value to at least 0.
        assert decodedLength >= 0 : "Invalid decoded content length.";

        return decodedLength;
    }

    public AsyncContext startAsync() {
        AsyncContext asyncContext = request.startAsync(request, response);

        // disable the timeout of the async context
        asyncContext.setTimeout(0);

        return asyncContext;
    }

    @SneakyThrows
    public void drainUnexpectedBody() {
        // Nothing is read unless the static S3Servlet.checkUnexpectedBody flag is set.
        if (S3Servlet.checkUnexpectedBody) {
            // Multipart requests are skipped, because their body belongs to the form.
            if (multipartUpload == null && decodedLength > 0) {
                // The buffer holds at most 8192 bytes. A 100-byte body gets a 100-byte buffer,
                // while a 1 MB body is logged only from its first single read of up to 8192 bytes.
                byte[] body = new byte[(int) Math.min(decodedLength, UNEXPECTED_BODY_BUFFER_SIZE)];
                try (InputStream i = getBodyStream(false)) {
                    int count = i.read(body);
                    Logging.logMessage(Logging.LEVEL_INFO,
                            this,
                            "Unexpected request body (ignored): %s",
                            new String(body, 0, count, Charsets.UTF_8));
                } catch (IOException e) {
                    // Read failures on the unexpected body are reported as IncompleteBody.
                    throw new S3Exception(S3ErrorCode.IncompleteBody, e);
                }
            }
        }
    }

    /**
     * A value of 0 or less records no reservation, which makes releaseBandwidth do nothing.
     */
    public void setBandwidthLimit(AtomicLong counter, long value, Counter limiter) {
        assert this.bandwidthCounter == null && this.reservedBytes == 0;

        if (value > 0) {
            this.bandwidthCounter = counter;
            this.reservedBytes = value;
            this.bandwidthLimiter = limiter;
        }
    }

    /**
     * The same reserved amount is added to both the limiter and the atomic counter.
     */
    void releaseBandwidth() {
        if (bandwidthCounter != null) {
            assert this.reservedBytes > 0;

            bandwidthLimiter.add(this.reservedBytes);
            bandwidthCounter.addAndGet(this.reservedBytes);
        }
    }

    String getOperation() {
        return operation;
    }

    void setClientName(String clientName) {
        this.clientName = clientName;
    }

    String getClientName() {
        return clientName;
    }

    HttpServletResponse getResponse() {
        return response;
    }

    String getRequestId() {
        return requestId;
    }

    void setKeepAliveFuture(ScheduledFuture future) {
        assert this.keepAliveFuture == null : "Keep alive future already installed for this request.";

        this.keepAliveFuture = future;
    }

    boolean hasKeepAlive() {
        // Counts only when a future was installed and keep-alive is not disabled by configuration.
        return keepAliveFuture != null && !S3Config.disableKeepAlive.get();
    }

    void cancelKeepAlive() {
        if (keepAliveFuture != null) {
            // cancel(true) may interrupt the keep-alive task if it is running.
            keepAliveFuture.cancel(true);
        }
    }

    boolean hasMultipartUpload() {
        return multipartUpload != null;
    }

    /**
     * These are the only Content-Encoding tokens accepted once a leading aws-chunked has been
     * stripped. Empty tokens are also allowed.
     */
    private static final ImmutableSet ALLOWED_ENCODINGS =
        ImmutableSet.of("gzip", "x-gzip", "identity", "deflate");

    @SneakyThrows
    public ServletInputStream getBodyStream(boolean acceptBucketAcls) {
        ServletInputStream sourceStream;

        // The form's file stream is returned directly, without any of the verifying wrappers
        // below.
        if (multipartUpload != null) {
            return multipartUpload.getFileStream();
        } else {
            String encoding =
                        ((String) headers.getOrDefault("Content-Encoding", ""))
                                .trim();
            // aws-chunked is only recognised at the start of the header and requires a
            // streaming-payload signature. "aws-chunked,gzip" leaves ",gzip", which splits into ""
            // and "gzip", and both pass.
            if (encoding.startsWith("aws-chunked")) {
                if (!authenticator.isStreamingPayload()) {
                    throw new S3Exception(S3ErrorCode.InvalidSecurity);
                }
                encoding = encoding.substring("aws-chunked".length()).trim();
            }

            String[] encodings = encoding.split(",");
            for (String encodingString : encodings) {
                encodingString = encodingString.trim();

                // aws-chunked in any other position, as in "gzip,aws-chunked", is rejected.
                if (encodingString.equals("aws-chunked")) {
                    throw new S3Exception(S3ErrorCode.InvalidArgument);
                } else if (encodingString.length() > 0 &&
                        !ALLOWED_ENCODINGS.contains(encodingString)) {
                    Logging.logMessage(Logging.LEVEL_INFO,
                            this,
                            "Not implemented: Content encoding '%s'",
                            encodingString);
                    throw new S3Exception(S3ErrorCode.NotImplemented);
                }
            }

            sourceStream = request.getInputStream();
        }

        // Chooses the wrapper: a streaming signature decodes chunks using both lengths, a hex
        // content SHA-256 verifies the payload, and otherwise the stream is only bounded by
        // Content-Length.
        if (authenticator.isStreamingPayload()) {
            return new AwsChunkedInputStream(sourceStream, contentLength,
                    decodedLength, request.getCharacterEncoding(), authenticator,
                    acceptBucketAcls);
        } else if (authenticator.hasHexContentSha256()) {
            return new PayloadVerifyingInputStream(sourceStream, authenticator,
                    contentLength, acceptBucketAcls);
        } else {
            return new BoundedInputStream(sourceStream, contentLength, acceptBucketAcls);
        }
    }

    @Override
    public String toString() {
        return "request " + operation + " from user " + body + " for " + bucket;
    }

    public void recordResponse() {
        // Both recording methods do nothing for requests that are not being collected.
        if (log != null) {
            log.recordResponse(response);
        }
    }

    public void recordError(Throwable e) {
        if (log != null) {
            log.setError(e);
        }
    }

    public String getMethod() {
        return request.getMethod();
    }
}
