/*
 * Starts a StatusServer on a free loopback port, registers page modules and reads its pages over
 * HTTP. With the boolean constructor argument true, the landing page links to /metrics, the
 * metrics page shows a counter incremented three times as 3.0, the Prometheus page has a line with
 * value 3, and an unknown path returns 404. With it false, /metrics needs Basic authentication
 * with the server's token as the password. /serviceHealth answers without credentials, 503 until
 * markUp and then 200 with a fixed text. Each test shuts its server down in finally.
 */
package com.peldavik.statusserver;

import static com.peldavik.metadata.TestMetadataCluster.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.MetricsSource;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class StatusServerTest {

    /**
     * Only builds the connection; the request is sent when the caller reads the response code.
     * With a password, it adds a Basic header encoding the fixed user name "anyone" and that
     * password.
     */
    private static HttpURLConnection open(int port, String path, String password) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (password != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString(("anyone:" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    private static String get(int port, String path) throws IOException {
        HttpURLConnection connection = open(port, path, null);
        // Asserts 200 before reading the body and uses the path as the message, so a failure names
        // the page.
        assertEquals(200, connection.getResponseCode(), path);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void servesLandingMetricsAndPrometheusPages() throws Exception {
        // Three increments give the value 3 that both the metrics and Prometheus assertions
        // expect.
        Counter3 requests = new Counter3("/test/status_requests", Unit.NO_UNIT, "Requests the test made");
        requests.increment();
        requests.increment();
        requests.increment();

        int port = freePort();
        StatusServer server = new StatusServer(null, port, InetAddress.getLoopbackAddress(), true, null);
        server.registerModule(new StatusPage2("Test Service", null, server));
        server.registerModule(new MetricsPage());
        server.registerModule(new PrometheusPage(new MetricsSource("hostname=test")));
        server.start();
        try {
            String landing = get(port, "/");
            assertTrue(landing.contains("href=\"/metrics\""), landing);

            String metrics = get(port, "/metrics");
            // (?s) lets .* span newlines, so the counter's name only has to come before a table
            // cell holding 3.0.
            assertTrue(metrics.matches("(?s).*/test/status_requests.*<td>3.0</td>.*"), metrics);

            String prometheus = get(port, "/prometheus");
            // The name appears with its slashes turned into underscores after a prefix, then an
            // optional label block in braces and the integer 3, each on a line of its own.
            assertTrue(prometheus.matches("(?s).*\\npeldavik_test_status_requests(\\{[^}]*\\})? 3\\n.*"), prometheus);

            // Only the status code is read; no body is fetched.
            assertEquals(404, open(port, "/no_such_page", null).getResponseCode());
        } finally {
            server.shutdown();
        }
    }

    @Test
    void protectedPagesNeedTheTokenButHealthDoesNot() throws Exception {
        int port = freePort();
        StatusServer server = new StatusServer(null, port, InetAddress.getLoopbackAddress(), false, null);
        HealthPage health = new HealthPage();
        server.registerModule(health);
        server.registerModule(new MetricsPage());
        server.start();
        try {
            // A missing and a wrong password both get 401; only the server's own token gets
            // through.
            assertEquals(401, open(port, "/metrics", null).getResponseCode());
            assertEquals(401, open(port, "/metrics", "wrong").getResponseCode());
            assertEquals(200, open(port, "/metrics", server.getToken()).getResponseCode());

            // 503 before markUp, with no credentials, shows the health page is not behind the
            // token.
            assertEquals(503, open(port, "/serviceHealth", null).getResponseCode());
            health.markUp();
            assertEquals("status server is up and running", get(port, "/serviceHealth"));
        } finally {
            server.shutdown();
        }
    }
}
