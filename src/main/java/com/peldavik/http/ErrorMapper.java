package com.peldavik.http;

import com.peldavik.proto.RPC;

/**
 * Turns an HTTP error answer (a status outside 2xx) into the RPC error response the caller gets.
 */
public interface ErrorMapper {

    /**
     * @param content the body of the answer, as text
     * @param status the HTTP status
     * @param uri the URI of the request
     * @param method the HTTP method of the request
     * @param contentEncoding the Content-Encoding of the request, or null
     */
    RPC.RPCHeader.ErrorResponse mapError(String content, int status, String uri, String method,
            String contentEncoding);
}
