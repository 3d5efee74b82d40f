package com.peldavik.http;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.AsyncRequestContent;

/**
 * The services' HTTP client: a Jetty client, started and stopped with the service, that also
 * sends requests whose body is written while the request is under way.
 */
public class HttpClient2 {

    private final HttpClient client;

    public HttpClient2(HttpClient client) {
        this.client = client;
    }

    public HttpClient getClient() {
        return client;
    }

    public void start() throws Exception {
        // Requests need a started client; start() and shutdown() follow the service's lifecycle.
        client.start();
    }

    public void shutdown() throws Exception {
        client.stop();
    }

    /**
     * Sends the request with a body that the returned writer supplies; the answer goes to the
     * listener.
     */
    public RequestBodyWriter sendStreaming(Request request, Response.CompleteListener listener) {
        AsyncRequestContent body = new AsyncRequestContent();
        // The request is sent before any body bytes exist; the body is fed later through the
        // returned writer, while the answer goes to the listener.
        request.body(body).send(listener);
        return new RequestBodyWriter(request, body);
    }
}
