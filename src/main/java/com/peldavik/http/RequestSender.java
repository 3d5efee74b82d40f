package com.peldavik.http;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.s3.PathEncoder;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.ByteBufferRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Sends an HTTP request using the Jetty client.
 */
public class RequestSender {

    /**
     * Read directly by CompletionListener when a non-2xx response has no transport failure, so it
     * is package-visible rather than private.
     */
    final ErrorMapper errorMapper;

    private final HttpClient2 httpClient;
    private final URL url;
    private final String method;
    private final boolean followRedirects;
    private final Map<String, String> headers;

    private static final String SEPARATOR = "/";

    public RequestSender(HttpClient2 httpClient, ErrorMapper errorMapper, URL url,
                         String method, boolean followRedirects, Map<String, String> headers) {
        this.httpClient = httpClient;
        this.errorMapper = errorMapper;
        this.url = url;
        // Stored upper-cased so the PUT/POST checks below match "put" or "post" given in any case.
        this.method = method.toUpperCase();
        this.followRedirects = followRedirects;
        this.headers = headers;
    }

    /**
     * Send the request represented by this RequestSender instance.
     *
     * @param callback callback object when the request is completed
     */
    public void send(final Callback<BufferedResponse, RPC.RPCHeader.ErrorResponse> callback) {
        // A null body means no request content is attached.
        sendWithBody(null, callback);
    }

    /**
     * Send the request represented by this RequestSender instance with a body
     * represented by ByteBuffer.
     *
     * @param body ByteBuffer representing the body of the request, or null
     * @param callback callback object when the request is completed
     */
    public void sendWithBody(final ByteBuffer body,
                             final Callback<BufferedResponse, RPC.RPCHeader.ErrorResponse> callback) {
        final Request request;
        try {
            // An unparsable URL string surfaces here as IllegalArgumentException and goes to the
            // callback instead of being thrown to the caller.
            request = httpClient.getClient().newRequest(url.toString()).method(method);
        } catch (IllegalArgumentException e) {
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS, e.getMessage()));
            return;
        }
        request.followRedirects(followRedirects);
        applyHeaders(request);

        // Only checked with assertions enabled; a missing Content-Length makes Integer.valueOf
        // fail on null, so callers must put it in the headers map.
        if (HttpMethod.PUT.asString().equals(method) || HttpMethod.POST.asString().equals(method)) {
            // CONTENT_LENGTH must have been set before for PUT/POST
            assert (Integer.valueOf(request.getHeaders().get(HttpHeader.CONTENT_LENGTH)) >= 0);
        }

        try {
            // Runs after the caller's headers, so a subclass can override them; a failure here is
            // reported through the callback and nothing is sent.
            configure(request);
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
            return;
        }

        if (body != null) {
            request.body(new ByteBufferRequestContent(body));
        }

        // pass the callback to the response listener to forward the response to caller
        request.send(new CompletionListener(this, callback, request));
    }

    /**
     * Hook to adjust the request before it is sent. The default configuration does nothing.
     */
    public void configure(Request request) throws ErrorResponseException {
    }

    /**
     * A null or empty map leaves the request headers untouched; put replaces any existing value
     * for the same name.
     */
    private void applyHeaders(Request request) {
        if (headers == null || headers.size() == 0) {
            return;
        }
        request.headers(httpFields -> {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpFields.put(entry.getKey(), entry.getValue());
            }
        });
    }

    /**
     * Instead of buffering the whole request body, the body will be written to
     * the socket immediately. A RequestStream object is used to write the
     * body.
     *
     * @return an object that contains a writer to provide the content and
     * a listener to retrieve the response.
     */
    public RequestStream openStream() throws ErrorResponseException {
        // Same setup as sendWithBody, but failures are thrown, since there is no callback to
        // report them to.
        Request request;
        try {
            request = httpClient.getClient().newRequest(url.toString()).method(method);
        } catch (IllegalArgumentException e) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, e);
        }

        request.followRedirects(followRedirects);
        applyHeaders(request);

        if (HttpMethod.PUT.asString().equals(method) || HttpMethod.POST.asString().equals(method)) {
            // CONTENT_LENGTH must have been set before for PUT/POST
            assert (Integer.valueOf(request.getHeaders().get(HttpHeader.CONTENT_LENGTH)) >= 0);
        }

        configure(request);

        BlockingResponseListener responseListener = new BlockingResponseListener(errorMapper);
        // The body writer and the response listener share the request; the caller writes through
        // the first and reads through the second.
        RequestBodyWriter bodyWriter = httpClient.sendStreaming(request, responseListener);
        return new RequestStream(bodyWriter, responseListener);
    }

    public static URL buildUrl(String baseUrl, String path, String queryString) throws ErrorResponseException {
        try {
            if (!path.startsWith(SEPARATOR)) {
                path = SEPARATOR + path;
            }
            if (baseUrl.endsWith(SEPARATOR)) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1) + path;
            } else {
                baseUrl += path;
            }
            if (!Strings.isNullOrEmpty(queryString)) {
                baseUrl += "?" + queryString;
            }
            // Parsed once to split off the parts, then rebuilt with only the path encoded; user
            // info and fragment are not carried into the result.
            URL url = new URL(baseUrl);

            // URL encoding
            return new URL(url.getProtocol() + "://" + url.getHost()
                           + (url.getPort() != -1 ? ":" + url.getPort() : "")
                           + PathEncoder.encodePath(url.getPath())
                           + (url.getQuery() != null ? "?" + url.getQuery() : ""));
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, e.getMessage());
        }

    }

    public ErrorMapper getErrorMapper() {
        return errorMapper;
    }
}
