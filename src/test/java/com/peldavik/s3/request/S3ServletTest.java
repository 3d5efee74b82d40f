/*
 * Runs Jetty with one localhost connector and maps an S3Servlet, built with a RequestLog and null
 * for every other collaborator, to "/". Each test gets a fresh server from the @BeforeEach and
 * @AfterEach methods. The test sends a PATCH and expects 405, an S3-style error XML body and a
 * Content-Length equal to the body's length.
 */
package com.peldavik.s3.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The S3 servlet as the proxy maps it, answering over HTTP. */
class S3ServletTest {

    private Server server;
    private int port;

    @BeforeEach
    void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        // Port 0 lets the operating system pick a free port, so parallel runs do not collide.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        S3Servlet servlet = new S3Servlet(null, null, null, null, null, new RequestLog());
        context.addServlet(new ServletHolder(servlet), "/");
        server.setHandler(context);
        server.start();
        // The real port is known only after start(), so it is read back here for the request URL.
        port = connector.getLocalPort();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    @Test
    void methodOutsideTheS3SetIsRefusedWithS3ErrorXml() throws Exception {
        // A body-less PATCH, a method the servlet does not serve, to bucket/key.
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/bucket/key"))
                        .method("PATCH", HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());

        assertEquals(405, response.statusCode());
        // The body is passed as the message, so a failure shows what came back.
        assertTrue(response.body().contains("<Code>MethodNotAllowed</Code>"), response.body());
        // Compares the header with the string length, which equals the byte count only while the
        // body holds single-byte characters; orElse("") turns a missing header into a failed
        // assertion instead of an exception.
        assertEquals(String.valueOf(response.body().length()),
                response.headers().firstValue("Content-Length").orElse(""));
    }
}
