package com.peldavik.http;

/**
 * Response object for the client: status code and content as string.
 */
public class BufferedResponse {

    /**
     * HTTP status, always 2xx when built by CompletionListener.
     */
    public final int status;
    public final String content;

    public BufferedResponse(int status, String content) {
        this.status = status;
        this.content = content;
    }
}
