package com.peldavik.http;

import com.peldavik.foundation.ErrorResponseException;

import java.nio.ByteBuffer;

/**
 * The body of an HTTP request written piece by piece while the request is under way; close()
 * ends the body and waits for the answer, which fails with the mapped error if it is not 2xx.
 */
public class RequestStream {

    private final RequestBodyWriter body;
    private final BlockingResponseListener response;

    RequestStream(RequestBodyWriter body, BlockingResponseListener response) {
        this.body = body;
        this.response = response;
    }

    /** Writes the bytes and waits until they are sent. */
    public void write(ByteBuffer buffer) throws ErrorResponseException {
        // This check runs before every write, so a request that has already failed takes no more
        // body bytes.
        response.throwIfFailed();
        body.writeBlocking(buffer);
    }

    /** The request under way, as its response listener: the response is there once close() returned. */
    public AbstractResponseListener getRequest() {
        return response;
    }

    public void close() throws ErrorResponseException {
        // The body is ended first, so the answer is awaited only after the last bytes are handed
        // over.
        body.close();
        response.awaitResponse();
    }
}
