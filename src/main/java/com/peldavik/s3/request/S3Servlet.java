/*
 * Serves S3-style HTTP requests. Each request is checked against the allowed methods and parsed
 * into a RequestContext, which holds the bucket and object taken from host and path, the query,
 * the headers and a request-log record. An optional access policy may then serve it directly;
 * otherwise it is routed by HTTP method, and by whether the path names an object, a bucket or
 * neither, to a single RequestDispatcher call. writeResponse streams the returned HttpResponse
 * back. Failures that the handlers catch go through handleError, finishFailure and writeErrorBody,
 * which write an S3 XML error. The context reaches the do* handlers only through a request
 * attribute set in service, and the static metrics are shared by all requests.
 */
package com.peldavik.s3.request;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.s3.acl2.BatchDeleteRequest;
import com.peldavik.s3.acl2.BucketConfigOperation;
import com.peldavik.s3.acl2.BucketConfigRequest;
import com.peldavik.s3.acl2.BucketDeleteOperation;
import com.peldavik.s3.acl2.BucketMetaRequest;
import com.peldavik.s3.acl2.BucketReadOperation;
import com.peldavik.s3.acl2.CompleteMultipartUploadAction;
import com.peldavik.s3.acl2.CompleteMultipartUploadRequest;
import com.peldavik.s3.acl2.DeleteBucketRequest;
import com.peldavik.s3.acl2.DeleteObjectAction;
import com.peldavik.s3.acl2.DeleteObjectRequest;
import com.peldavik.s3.acl2.GetBucketRequest;
import com.peldavik.s3.acl2.GetObjectAction;
import com.peldavik.s3.acl2.GetObjectRequest;
import com.peldavik.s3.acl2.HeadObjectRequest;
import com.peldavik.s3.acl2.HttpResponse;
import com.peldavik.s3.acl2.ListBucketsRequest;
import com.peldavik.s3.acl2.ObjectBatchOperation;
import com.peldavik.s3.acl2.PutObjectRequest;
import com.peldavik.s3.acl2.PutOperation;
import com.peldavik.s3.acl2.QueryParameter;
import com.peldavik.s3.acl2.S3ClientException;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3ErrorResponse;
import com.peldavik.s3.acl2.S3Errors;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.auth.SignatureAuthenticator;
import com.peldavik.s3.handler.RequestDispatcher;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.EofException;

/**
 * Entry point for all S3 related web requests: information, http put, get,
 * delete.
 */
public class S3Servlet extends HttpServlet {

    /**
     * Its get() value is handed to HttpUtils.setResponseHeaders by both writeHeaders and
     * writeErrorBody, so every reply that writes headers carries it.
     */
    public static final StringConstant SERVER_HEADER = new StringConstant(
            "s3.server.attributeValue", "Peldavik S3");

    /** Log a stack trace when a server exception occurs. */
    public static final boolean DEBUG_STACKS = Logging.isDebug();

    /** Unexpected request bodies are read and logged (at most 8 KiB) when debugging. */
    static final boolean checkUnexpectedBody = Logging.isDebug();

    /**
     * Prefix of the OSS_STATUS label; the client name is appended, giving labels such as
     * oss_method=StatObject, or oss_method=unknown for requests that failed parsing.
     */
    static final String OSS_METHOD_PREFIX = "oss_method=";

    /**
     * Outcome histogram labelled by OSS_METHOD_PREFIX plus client name. The values recorded are
     * mostly HTTP status codes: the dispatcher response's status, an error code's status, or a
     * fixed 409 or 500 when writeResponse rejects a body.
     */
    private static final Histogram OSS_STATUS = new Histogram("/oss", "object store server stats",
            new long[] { 0L, HttpStatus.Code.OK.getCode(),
                    HttpStatus.Code.CREATED.getCode(), HttpStatus.Code.NO_CONTENT.getCode(),
                    HttpStatus.Code.PARTIAL_CONTENT.getCode(), HttpStatus.Code.MOVED_PERMANENTLY.getCode(),
                    HttpStatus.Code.FOUND.getCode(), HttpStatus.Code.SEE_OTHER.getCode(),
                    HttpStatus.Code.NOT_MODIFIED.getCode(), HttpStatus.Code.TEMPORARY_REDIRECT.getCode(),
                    HttpStatus.Code.BAD_REQUEST.getCode(), HttpStatus.Code.FORBIDDEN.getCode(), HttpStatus.Code.NOT_FOUND.getCode(),
                    HttpStatus.Code.METHOD_NOT_ALLOWED.getCode(), HttpStatus.Code.CONFLICT.getCode(), 411,
                    HttpStatus.Code.PRECONDITION_FAILED.getCode(), 416, 418,
                    HttpStatus.Code.INTERNAL_SERVER_ERROR.getCode(), HttpStatus.Code.NOT_IMPLEMENTED.getCode(),
                    HttpStatus.Code.SERVICE_UNAVAILABLE.getCode(), HttpStatus.Code.GATEWAY_TIMEOUT.getCode() },
            MetricDescription.Unit.NO_UNIT);

    /**
     * createContext adds 1 under the method key, such as method=GET, before any parsing; the
     * finishing paths in writeResponse, finishFailure and the access-policy branch add -1.
     */
    private static final Metric IN_FLIGHT = new Metric("/requests_in_flight",
            MetricDescription.Unit.NO_UNIT,
            "Requests by HTTP method that are currently in flight.");

    private static final long serialVersionUID = 291885872676110642L;

    /**
     * Servlet only processes these http methods. Other Methods are replied with
     * a {@code MethodNotAllowed} error.
     */
    private static final ImmutableSet<HttpMethod> ALLOWED_METHODS = ImmutableSet
            .of(HttpMethod.DELETE, HttpMethod.GET, HttpMethod.HEAD, HttpMethod.POST,
                    HttpMethod.PUT, HttpMethod.OPTIONS);

    /**
     * Counts client-side disconnects: a Jetty EofException during the body copy in writeResponse,
     * or a throwable whose cause is an EOFException in handleError. Neither case sends a reply.
     */
    private static final Counter CLOSED_CONNECTIONS = new Counter(
            "/s3/client_closed_connection", MetricDescription.Unit.NO_UNIT,
            "Number of connections closed by client while IO is in progress.");

    /**
     * Attribute key under which the request context is stored inside the
     * {@link HttpServletRequest}.
     */
    static final String REQUEST_CONTEXT_ATTR = "PELDAVIK_S3_REQUEST_CONTEXT";

    /**
     * Passed into each RequestContext; it also supplies the user database for put, bucket-config
     * and complete-multipart requests.
     */
    private final SignatureAuthenticator authenticator;
    /**
     * Every do* handler ends in exactly one dispatcher call, whose HttpResponse is then handed to
     * writeResponse.
     */
    private final RequestDispatcher dispatcher;
    /**
     * Used by parsePath to take a virtual-hosted bucket name from the server name.
     */
    private final WildcardDomains wildcardDomains;
    /**
     * Used only in doPost to attach a keep-alive handler. Its PREFIX length is also the number of
     * leading bytes that writeResponse and writeErrorBody drop in keep-alive mode.
     */
    private final ChunkPrefixHolder chunkPrefixHolder;
    /**
     * Starts one record per request in createContext; startRecord may return null, and each use in
     * this class checks for that.
     */
    private final RequestLog requestLog;
    /**
     * May be null, in which case service skips the direct-serve branch.
     */
    private final ServletAccessPolicy accessPolicy;

    /**
     * Only requestLog is asserted non-null, and only when assertions are enabled. accessPolicy may
     * be null, since service checks it.
     */
    public S3Servlet(SignatureAuthenticator authenticator, RequestDispatcher dispatcher,
            WildcardDomains wildcardDomains, ChunkPrefixHolder chunkPrefixHolder,
            ServletAccessPolicy accessPolicy, RequestLog requestLog) {
        assert requestLog != null;
        this.authenticator = authenticator;
        this.dispatcher = dispatcher;
        this.wildcardDomains = wildcardDomains;
        this.chunkPrefixHolder = chunkPrefixHolder;
        this.accessPolicy = accessPolicy;
        this.requestLog = requestLog;
    }

    @Override
    @SneakyThrows
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        // Methods outside ALLOWED_METHODS, such as TRACE, are answered here before any context
        // exists. No in-flight count has been taken yet, so none is released.
        if (!ALLOWED_METHODS.contains(HttpMethod.fromString(request.getMethod()))) {
            S3ErrorResponse errorResponse = new S3ErrorResponse(
                    S3ErrorCode.MethodNotAllowed, "unknown", com.peldavik.s3.acl.S3Path.EMPTY);
            OSS_STATUS.record(errorResponse.getErrorCode().getHttpStatusCode(),
                    OSS_METHOD_PREFIX + "S3Browser");
            writeErrorBody(errorResponse, response, false);
            return;
        }

        // A null context means createContext has already written the error and released its
        // in-flight count; nothing more may be written to the response.
        RequestContext context = createContext(request, response);
        if (context == null) {
            return;
        }

        // Requests that the policy accepts are served here without super.service. No do* handler
        // runs for them, and the context attribute is never set.
        if (accessPolicy != null && accessPolicy.isAllowed(request, context)) {
            context.setClientName("S3Browser");
            try {
                final long bodyLen = accessPolicy.serve(context.getBucket().getRawObjectName(),
                        request, response);
                OSS_STATUS.record(bodyLen, OSS_METHOD_PREFIX + "S3Browser");
                IN_FLIGHT.add(context.getRequestId(), -1);
                context.recordResponse();
            } catch (S3Exception e) {
                handleError(context, e);
            }
            return;
        }

        // The do* handlers cast the context back from this attribute. It must be set before
        // super.service dispatches by method: HEAD to doHead, OPTIONS to doOptions, and so on.
        request.setAttribute(REQUEST_CONTEXT_ATTR, context);
        super.service(request, response);
    }

    /**
     * Parses the request URL and header and stores the information into the
     * request context. Errors are already reported and responded. Caller has to
     * return.
     *
     * @return <code>null</code> if parsing the request failed. Then an error
     *         response has already been written.
     */
    private RequestContext createContext(HttpServletRequest request,
            HttpServletResponse response) {
        // The count is raised before parsing, so every failure path below must release it;
        // reportFailure does this with this same key.
        String inFlightKey = requestMethodKey(request);
        IN_FLIGHT.add(inFlightKey, 1);

        // The random id is stored in the context and the log record. If parsing fails, it is also
        // passed to finishFailure in the operation slot.
        String requestId = newRequestId();
        RequestRecord record = requestLog.startRecord(requestId, request);

        ParsedQuery query;
        com.peldavik.s3.acl.S3Path bucket;
        try {
            // Query and path are parsed first. When either fails no bucket is known, which is why
            // the exception is tagged with S3Path.EMPTY.
            query = HttpUtils.parseQuery(request.getQueryString());
            bucket = parsePath(request.getRequestURI(), request.getServerName());
        } catch (S3Exception e) {
            reportFailure(requestId, e.withContext(requestId, com.peldavik.s3.acl.S3Path.EMPTY),
                    response, inFlightKey);
            if (record != null) {
                record.setError(e);
                record.recordResponse(response);
            }
            return null;
        }
        // The bucket is attached to the record only after a successful parse.
        if (record != null) {
            record.setBucket(bucket);
        }

        try {
            // Header conversion and context construction can also throw S3Exception. By then the
            // bucket is known, so it goes into the error context.
            final Map<String, String> headers = HttpUtils.headersToMap(request);
            return new RequestContext(request, response, inFlightKey, requestId, bucket,
                    headers, query, authenticator, record);
        } catch (S3Exception e) {
            reportFailure(requestId, e.withContext(requestId, bucket), response, inFlightKey);
            if (record != null) {
                record.setError(e);
                record.recordResponse(response);
            }
            return null;
        }
    }

    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) {
        RequestContext context = (RequestContext) request
                .getAttribute(REQUEST_CONTEXT_ATTR);
        final HttpResponse resp;

        // The path shape decides the request. An object name means a stat of that object, a bucket
        // name alone means an existence check, and neither one (for example '/' with no bucket in
        // the host) is an InvalidURI error.
        try {
            if (context.getBucket().hasObjectName()) {
                /* stat object */
                context.setClientName("StatObject");
                resp = dispatcher.dispatchObjectListRequest(new HeadObjectRequest(context));
            } else if (context.getBucket().hasBucketName()) {
                /* stat bucket - existence check */
                context.setClientName("ExistsBucket");
                resp = dispatcher.dispatchBucketMetaRequest(new BucketMetaRequest(context));
            } else {
                throw new S3Exception(S3ErrorCode.InvalidURI);
            }
        } catch (Throwable t) {
            // Throwable is caught so that Errors also reach handleError, which hands them to
            // FatalErrorHandler before answering with an internal error.
            handleError(context, t);
            return;
        }
        try {
            // Writing sits outside the first try. Only S3Exceptions from writing, such as
            // RequestTimeout, become error replies here; other IO failures leave writeResponse and
            // this method.
            writeResponse(context, resp);
        } catch (S3Exception e) {
            handleError(context, e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        RequestContext context = (RequestContext) request
                .getAttribute(REQUEST_CONTEXT_ATTR);
        final HttpResponse resp;
        try {
            // An object read is chosen when the path names an object or the VERSIONS parameter is
            // among the headers. Otherwise a bucket name lists its objects, and no bucket at all
            // lists the buckets.
            if (context.getBucket().hasObjectName()
                    || context.hasHeader(QueryParameter.VERSIONS)) {
                // The default name is set before the request object is built, so a throwing
                // constructor is still attributed to a named operation in metrics and logs. It is
                // then refined from getOperation().
                context.setClientName(GetObjectAction.GetObject.getName());
                GetObjectRequest getRequest = new GetObjectRequest(context);
                context.setClientName(getRequest.getOperation().getName());
                resp = dispatcher.dispatchObjectReadRequest(getRequest);
            } else if (context.getBucket().hasBucketName()) {
                /* get bucket - list objects */
                context.setClientName(BucketReadOperation.GetBucket.getName());
                GetBucketRequest getBucketRequest = new GetBucketRequest(context);
                context.setClientName(getBucketRequest.getOperation().getName());
                resp = dispatcher.dispatchBucketReadRequest(getBucketRequest);
            } else {
                /* list buckets */
                context.setClientName("ListBuckets");
                resp = dispatcher.dispatchServiceRequest(new ListBucketsRequest(context));
            }
        } catch (Throwable t) {
            handleError(context, t);
            return;
        }
        try {
            writeResponse(context, resp);
        } catch (S3Exception e) {
            handleError(context, e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        RequestContext context = (RequestContext) request
                .getAttribute(REQUEST_CONTEXT_ATTR);
        HttpResponse resp;

        try {
            // An object path without an ongoing multipart upload builds a
            // CompleteMultipartUploadRequest. An object path for which hasMultipartUpload is true
            // falls through to the bucket branch and becomes a batch request.
            if (context.getBucket().hasObjectName() && !context.hasMultipartUpload()) {
                context.setClientName(CompleteMultipartUploadAction.CompleteMultipartUpload
                        .getName());
                CompleteMultipartUploadRequest multipartRequest = new CompleteMultipartUploadRequest(
                        context, authenticator.getUserDatabase());
                // Only the CompleteMultipartUpload action gets a keep-alive handler on this
                // response. While context.hasKeepAlive() is true, writeResponse and handleError
                // omit status and headers and drop PREFIX-length leading bytes from the body.
                if (multipartRequest.getAction() == CompleteMultipartUploadAction.CompleteMultipartUpload) {
                    context.setKeepAliveFuture(chunkPrefixHolder.createChunkHandler(response));
                } else {
                    context.setClientName(multipartRequest.getAction().getName());
                }
                resp = dispatcher.dispatchMultipartStartRequest(multipartRequest);
            } else if (context.getBucket().hasBucketName()) {
                context.setClientName(ObjectBatchOperation.PostObject.getName());
                BatchDeleteRequest batchDelete = new BatchDeleteRequest(context);
                context.setClientName(batchDelete.getOperation().getName());
                resp = dispatcher.dispatchObjectBatchRequest(batchDelete);
            } else {
                throw new S3Exception(S3ErrorCode.InvalidURI);
            }
            // The keep-alive is cancelled on both success and failure, before the response or the
            // error is written.
            context.cancelKeepAlive();
        } catch (Throwable t) {
            context.cancelKeepAlive();
            handleError(context, t);
            return;
        }
        // A null dispatcher response ends the request here, without calling writeResponse.
        if (resp == null) {
            return;
        }
        try {
            writeResponse(context, resp);
        } catch (S3Exception e) {
            handleError(context, e);
        }
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) {
        RequestContext context = (RequestContext) request
                .getAttribute(REQUEST_CONTEXT_ATTR);
        HttpResponse resp;
        try {
            // An object name uploads an object and a bare bucket name goes to the bucket-config
            // path, defaulting to CreateBucket. Client names are set before and after building the
            // request, as in doGet.
            if (context.getBucket().hasObjectName()) {
                context.setClientName(PutOperation.UploadObject.getName());
                PutObjectRequest putRequest = new PutObjectRequest(context,
                        authenticator.getUserDatabase());
                context.setClientName(putRequest.getOperation().getName());
                resp = dispatcher.dispatchObjectWriteRequest(putRequest);
            } else if (context.getBucket().hasBucketName()) {
                /* Create bucket */
                context.setClientName(BucketConfigOperation.CreateBucket.getName());
                BucketConfigRequest configRequest = new BucketConfigRequest(context,
                        authenticator.getUserDatabase());
                context.setClientName(configRequest.getOperation().getName());
                resp = dispatcher.dispatchBucketConfigRequest(configRequest);
            } else {
                throw new S3Exception(S3ErrorCode.InvalidURI);
            }
        } catch (Throwable t) {
            handleError(context, t);
            return;
        }
        if (resp == null) {
            return;
        }
        try {
            writeResponse(context, resp);
        } catch (S3Exception e) {
            handleError(context, e);
        }
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) {
        RequestContext context = (RequestContext) request
                .getAttribute(REQUEST_CONTEXT_ATTR);
        HttpResponse resp;
        try {
            // Object deletes are dispatched through dispatchMultipartAbortRequest, with the client
            // name refined from deleteRequest.getAction().
            if (context.getBucket().hasObjectName()) {
                context.setClientName(DeleteObjectAction.DeleteObject.getName());
                DeleteObjectRequest deleteRequest = new DeleteObjectRequest(context);
                context.setClientName(deleteRequest.getAction().getName());
                resp = dispatcher.dispatchMultipartAbortRequest(deleteRequest);
            } else if (context.getBucket().hasBucketName()) {
                context.setClientName(BucketDeleteOperation.DeleteBucket.getName());
                DeleteBucketRequest deleteRequest = new DeleteBucketRequest(context);
                context.setClientName(deleteRequest.getOperation().getName());
                resp = dispatcher.dispatchBucketDeleteRequest(deleteRequest);
            } else {
                throw new S3Exception(S3ErrorCode.InvalidURI);
            }
        } catch (Throwable t) {
            handleError(context, t);
            return;
        }

        try {
            writeResponse(context, resp);
        } catch (S3Exception e) {
            handleError(context, e);
        }
    }

    @Override
    protected void doOptions(HttpServletRequest request, HttpServletResponse response) {
        RequestContext context = (RequestContext) request
                .getAttribute(REQUEST_CONTEXT_ATTR);
        // Every OPTIONS request goes to dispatchAuthenticatedRequest, whatever its path. Only
        // S3Exception is caught here, so other exceptions leave the method to the container.
        try {
            HttpResponse resp = dispatcher.dispatchAuthenticatedRequest(context);
            writeResponse(context, resp);
        } catch (S3Exception e) {
            handleError(context, e);
        }
    }

    /**
     * Example with wildcard domain s3.example.com: host photos.s3.example.com yields bucket photos
     * and the three-argument S3Path. Host s3.example.com yields null and a path-style S3Path. A
     * host matching no domain is returned whole and used as the bucket.
     */
    private com.peldavik.s3.acl.S3Path parsePath(String uri, String serverName) throws S3Exception {
        String decodedUri;
        try {
            // URLDecoder also turns '+' into a space; the undecoded URI is passed alongside so
            // S3Path keeps both forms.
            decodedUri = URLDecoder.decode(uri, StandardCharsets.UTF_8.displayName(Locale.US));
        } catch (UnsupportedEncodingException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
        String hostBucket = wildcardDomains.bucketFromHost(serverName);
        if (Strings.isNullOrEmpty(hostBucket)) {
            return new com.peldavik.s3.acl.S3Path(decodedUri, uri);
        }
        return new com.peldavik.s3.acl.S3Path(hostBucket, decodedUri, uri);
    }

    /* Body */

    /**
     * Writes the response to the given context.
     *
     * @throws S3Exception
     *             if writing the response timed out.
     */
    @SneakyThrows
    public static void writeResponse(RequestContext context, HttpResponse resp)
            throws S3Exception {
        // The length comes only from the exact map key Content-Length. When that key is absent or
        // empty the value is 0, which the non-keep-alive path treats as invalid for a body.
        final long announcedBytes;
        if (resp.getHeaders() != null
                && !Strings.isNullOrEmpty(resp.getHeaders().get("Content-Length"))) {
            announcedBytes = Long.parseLong(resp.getHeaders().get("Content-Length"));
        } else {
            announcedBytes = 0;
        }
        long bytesCopied = 0;
        try {
            // Without keep-alive there are three outcomes. An empty response sets only the status,
            // with no headers; a null body flushes status and headers; and a body without a
            // positive length is refused. In keep-alive mode all of this is skipped and the body
            // is copied straight away.
            if (resp.isEmpty() && !context.hasKeepAlive()) {
                context.getResponse().setStatus(resp.getStatusCode());
                OSS_STATUS.record(resp.getStatusCode(),
                        OSS_METHOD_PREFIX + context.getClientName());
                resp.complete();
                IN_FLIGHT.add(context.getRequestId(), -1);
                context.recordResponse();
                context.releaseBandwidth();
                return;
            } else if (!context.hasKeepAlive()) {
                context.getResponse().setStatus(resp.getStatusCode());
                writeHeaders(context.getResponse(), resp.getHeaders());

                if (resp.getBody() == null) {
                    // flushBuffer commits status and headers, because no output stream will be
                    // opened for this response.
                    context.getResponse().flushBuffer();
                    OSS_STATUS.record(resp.getStatusCode(),
                            OSS_METHOD_PREFIX + context.getClientName());
                    resp.complete();
                    IN_FLIGHT.add(context.getRequestId(), -1);
                    context.recordResponse();
                    context.releaseBandwidth();
                    return;
                }

                if (announcedBytes <= 0) {
                    /* A body without a valid content length is answered with 500 */
                    resp.getBody().close();
                    Logging.logMessage(
                            Logging.LEVEL_ERROR,
                            context,
                            "Response to '%s' provides a body but does not specify a valid content length.",
                            context.getClientName());
                    context.getResponse()
                            .sendError(HttpStatus.Code.INTERNAL_SERVER_ERROR.getCode());
                    OSS_STATUS.record(HttpStatus.Code.INTERNAL_SERVER_ERROR.getCode(),
                            OSS_METHOD_PREFIX + context.getClientName());
                    resp.complete();
                    IN_FLIGHT.add(context.getRequestId(), -1);
                    context.recordResponse();
                    context.releaseBandwidth();
                    return;
                }
            }

            // try-with-resources closes both the body and the servlet output stream, also when the
            // copy throws.
            try (InputStream body = resp.getBody();
                    ServletOutputStream os = context.getResponse().getOutputStream()) {
                if (context.hasKeepAlive()) {
                    // In keep-alive mode the first PREFIX-length bytes of the body are not sent.
                    body.skip(ChunkPrefixHolder.PREFIX.length);
                }

                // Example: 100000 announced bytes with a 32768-byte response buffer gives a
                // 32768-byte buffer. Three full reads copy 98304 bytes and the last read is capped
                // at 1696. With 0 announced bytes the buffer is empty and nothing is copied.
                byte[] buffer = new byte[(int) Math.min(announcedBytes, context
                        .getResponse().getBufferSize())];

                int len = 0;
                // The loop stops at end of stream (len -1) or once announcedBytes are copied, so a
                // longer body is cut at the announced length and still counts as complete. A read
                // of 0 bytes simply repeats.
                while (len >= 0 && bytesCopied < announcedBytes) {
                    len = body.read(buffer, 0,
                            (int) Math.min(buffer.length, announcedBytes - bytesCopied));
                    if (len > 0) {
                        os.write(buffer, 0, len);
                        bytesCopied += len;
                    }
                }

                // Only a short body is detected, and only without keep-alive; it replaces resp's
                // status in the metric.
                if (!context.hasKeepAlive() && bytesCopied != announcedBytes) {
                    /*
                     * Wrong content length for previously announced result. This
                     * is reported back as 409 conflict.
                     */
                    Logging.logMessage(
                            Logging.LEVEL_INFO,
                            context,
                            "Response to '%s': Less content data send than announced via response header. Only %d of %d bytes were transmitted. Failing the request with 409.",
                            context.getClientName(), bytesCopied, announcedBytes);

                    context.getResponse().sendError(HttpStatus.Code.CONFLICT.getCode());
                    OSS_STATUS.record(HttpStatus.Code.CONFLICT.getCode(),
                            OSS_METHOD_PREFIX + context.getClientName());
                } else {
                    OSS_STATUS.record(resp.getStatusCode(),
                            OSS_METHOD_PREFIX + context.getClientName());
                }
            }

            /* Done */
            resp.complete();
            IN_FLIGHT.add(context.getRequestId(), -1);
        } catch (EofException e) {
            /*
             * Client closed the connection while we were still sending
             * content.
             */
            CLOSED_CONNECTIONS.increment();

            // Jetty's EofException is itself an IOException, so this handler must stay ahead of
            // the IOException catch. It does not rethrow, so control continues to the recording
            // after the try.
            Logging.logMessage(Logging.LEVEL_DEBUG,
                    context,
                    "Client closed the connection unexpectedly. For request '%s' with body size %d only %d bytes were sent.",
                    context.getClientName(), announcedBytes, bytesCopied);

            resp.complete();
            IN_FLIGHT.add(context.getRequestId(), -1);
        } catch (IOException e) {
            // A timeout cause is rethrown as S3Exception RequestTimeout and skips the cleanup
            // below. The calling do* handler passes it to handleError, which records the response,
            // releases bandwidth and, through finishFailure, decrements the in-flight count.
            if (e.getCause() instanceof TimeoutException) {
                /* Build a proper S3Exception for this */
                throw new S3Exception(S3ErrorCode.RequestTimeout);
            }

            // Any other IOException is cleaned up and rethrown. @SneakyThrows allows this although
            // only S3Exception is declared, and the do* callers do not catch it.
            resp.complete();
            IN_FLIGHT.add(context.getRequestId(), -1);
            context.recordResponse();
            context.releaseBandwidth();
            throw e;
        }
        // Recording and bandwidth release here are reached only after a normal copy or a client close.
        context.recordResponse();
        context.releaseBandwidth();
    }

    /* Error Handling */

    /**
     * Handler for all exceptions caught at any point in the
     * {@link S3Servlet}.
     * <p>
     * Handles {@link S3Exception} and writes an appropriate error response. Other
     * errors are treated as internal server errors.
     *
     * @param context
     *            The context from the request. Needed for error reporting.
     * @param throwable
     *            Error to handle.
     */
    public static void handleError(RequestContext context, Throwable throwable) {
        // Non-Exception throwables go to FatalErrorHandler first. If that returns, they are
        // answered like any other failure that is not an S3ClientException, with InternalError.
        if (!(throwable instanceof Exception)) {
            FatalErrorHandler.handle(throwable);
        }
        /*
         * Not all problems are reported via S3Exception. Check for Java IO
         * specifics before everything else.
         */
        if (throwable.getCause() instanceof EOFException) {
            /*
             * The client closed the connection. Just track this; no reply is
             * sent.
             */
            CLOSED_CONNECTIONS.increment();
            // No error body is written on this path, so only the in-flight count, the request
            // record and the bandwidth are settled.
            IN_FLIGHT.add(context.getRequestId(), -1);
            context.recordResponse();
            context.releaseBandwidth();
            return;
        }
        if (throwable instanceof S3Exception) {
            // The exception is tagged with the context's operation and bucket before it is logged
            // and written.
            throwable = ((S3Exception) throwable).withContext(context.getOperation(),
                    context.getBucket());
        }
        // hasKeepAlive selects the plain-body mode of writeErrorBody, which sets no status or
        // headers and drops the first PREFIX-length bytes of the XML.
        finishFailure(context.getClientName(), context.getOperation(), throwable,
                context.getResponse(), context.hasKeepAlive(), context.getRequestId());

        context.recordError(throwable);
        context.recordResponse();
        context.releaseBandwidth();
    }

    private static void writeHeaders(HttpServletResponse response,
            Map<String, String> headers) {
        // Content length starts at 0, so a response whose headers lack Content-Length declares an
        // empty body; a Content-Length entry in headers replaces it in the loop below.
        response.setContentLength(0);
        // The last argument is true when no Content-Type is supplied, which is the same value
        // writeErrorBody always passes.
        HttpUtils.setResponseHeaders(response, SERVER_HEADER.get(),
                headers == null
                        || Strings.isNullOrEmpty(headers.get(HttpHeader.CONTENT_TYPE.asString())));

        if (headers != null) {
            // Entries are set after the defaults, and setHeader replaces an existing value, so a
            // header of the same name overrides what setResponseHeaders set.
            for (Entry<String, String> header : headers.entrySet()) {
                response.setHeader(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * Called when the request could not be parsed. The method never knows the
     * original operation type.
     * <p>
     * Updates metrics and writes the failure response.
     */
    private static void reportFailure(String requestId, Throwable t, HttpServletResponse response, String inFlightKey) {
        // The request id goes into the operation slot and "unknown" into the client name, since no
        // operation has been determined. Keep-alive cannot be active this early, hence false.
        finishFailure("unknown", requestId, t, response, false, inFlightKey);
    }

    /**
     * Adjust metrics and write the error response.
     */
    private static void finishFailure(String clientName, String operation,
            Throwable t, HttpServletResponse response, boolean isChunk, String inFlightKey) {
        S3ErrorResponse errorResponse;
        // A client exception carries its own error response. InternalError ones are logged at
        // error level; others are logged only in debug mode, with a stack trace when DEBUG_STACKS
        // is set. Any other throwable is logged with its stack and answered as InternalError with
        // an empty path.
        if (t instanceof S3ClientException) {
            errorResponse = ((S3ClientException) t).getErrorResponse();
            if (errorResponse.getErrorCode() == S3ErrorCode.InternalError) {
                Logging.logError(Logging.LEVEL_ERROR, S3Servlet.class,
                        DEBUG_STACKS ? t : null, "%s (%s) %s", operation,
                        clientName, t.toString());
            } else if (Logging.isDebug()) {
                Logging.logError(Logging.LEVEL_DEBUG, S3Servlet.class,
                        DEBUG_STACKS ? t : null, "%s %s", operation,
                        t.toString());
            }
        } else {
            Logging.logError(Logging.LEVEL_ERROR, S3Servlet.class, t,
                    "Request %s failed", operation);
            errorResponse = new S3ErrorResponse(S3ErrorCode.InternalError, operation,
                    com.peldavik.s3.acl.S3Path.EMPTY);
        }

        try {
            writeErrorBody(errorResponse, response, isChunk);
        } finally {
            // The finally block records the status and releases the in-flight count even when
            // writing the error body throws.
            OSS_STATUS.record(errorResponse.getErrorCode().getHttpStatusCode(),
                    OSS_METHOD_PREFIX + clientName);
            IN_FLIGHT.add(inFlightKey, -1);
        }
    }

    @SneakyThrows
    private static void writeErrorBody(S3ErrorResponse response, HttpServletResponse servletResponse,
            boolean plainBody) {
        // Example: a 300-byte XML without plainBody sets status, headers and Content-Length 300
        // and writes all 300 bytes. With plainBody it writes 300 minus PREFIX.length bytes,
        // starting at offset PREFIX.length, and touches no status or headers.
        byte[] responseBody = S3Errors.toXml(response);
        int startIdx = 0;
        int len = responseBody.length;
        if (plainBody) {
            startIdx = ChunkPrefixHolder.PREFIX.length;
            len -= startIdx;
        } else {
            servletResponse.setStatus(response.getErrorCode().getHttpStatusCode());
            HttpUtils.setResponseHeaders(servletResponse, SERVER_HEADER.get(), true);
            servletResponse.setContentLength(responseBody.length);
        }
        // The output stream is closed right after the single write.
        try (ServletOutputStream os = servletResponse.getOutputStream();) {
            os.write(responseBody, startIdx, len);
        }
    }

    private static String newRequestId() {
        // Math.abs leaves Long.MIN_VALUE negative, so apart from that single value the id is a
        // non-negative decimal string.
        return String.valueOf(Math.abs(ThreadLocalRandom.current().nextLong()));
    }

    private static String requestMethodKey(HttpServletRequest request) {
        // Example: a PUT request yields method=PUT, the key under which createContext raises
        // IN_FLIGHT.
        return "method=" + request.getMethod();
    }
}
