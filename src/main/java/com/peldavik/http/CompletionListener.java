/*
 * Receives one fully buffered Jetty response and reports it once to the caller's Callback. A 2xx
 * status with no failure becomes a BufferedResponse with the body as a string. A request or
 * response failure is converted through toErrorResponse. Any other status is mapped by the
 * sender's ErrorMapper from the body, status, URI, method and Content-Encoding.
 */
package com.peldavik.http;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Internal response listener to receive the low level Jetty response to
 * one HTTP request.
 */
class CompletionListener extends BufferingResponseListener {

    final Request request;
    final RequestSender sender;
    final Callback<BufferedResponse, RPC.RPCHeader.ErrorResponse> callback;

    CompletionListener(RequestSender sender, Callback<BufferedResponse, RPC.RPCHeader.ErrorResponse> callback,
                       Request request) {
        this.sender = sender;
        this.callback = callback;
        this.request = request;
    }

    /**
     * A 2xx status is a success only if Jetty reported no failure.
     */
    @Override
    public void onComplete(Result result) {
        final int code = result.getResponse().getStatus();
        // A 2xx status still counts as a failure if Jetty reported one, for example when the body
        // was cut off.
        if (code >= 200 && code < 300 && !result.isFailed()) {
            callback.onSuccess(new BufferedResponse(code, getContentAsString()));
            return;
        }

        final Throwable cause;
        // The request failure is checked first, so it wins when both failures are set.
        if (result.getRequestFailure() != null) {
            cause = result.getRequestFailure();
        } else if (result.getResponseFailure() != null) {
            cause = result.getResponseFailure();
        } else {
            cause = null;
        }

        final RPC.RPCHeader.ErrorResponse errorResponse;
        if (cause != null) {
            errorResponse = AbstractResponseListener.toErrorResponse(result.getResponse(), cause).getErrorResponse();
            callback.onFailure(errorResponse);
            return;
        }

        // Reached only when no failure was reported, so a status line was received.
        assert (code > 0);
        String content = getContentAsString();
        if (content == null || content.isEmpty()) {
            content = result.getResponseFailure() != null ? result.getResponseFailure().getMessage() : null;
        }

        // Content-Encoding here is read from the request headers, not the response headers.
        errorResponse = sender.errorMapper.mapError(content, code,
                                                           request.getURI().toString(),
                                                           request.getMethod(),
                                                           request.getHeaders().get(HttpHeader.CONTENT_ENCODING));
        callback.onFailure(errorResponse);
    }
}
