/*
 * Starts one Jetty server on a free loopback port for the whole class, serving the assembled war
 * folder through a WebAppContext, and then checks it over HTTP. startWar must run before any test,
 * because get builds every URL from base, which is only set once the server has started. The tests
 * fetch the host page, the GWT bootstrap script and the compiled permutation it names, and check
 * that a download without a login is refused.
 */
package com.peldavik.webconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The war folder that the build assembles (GWT compile of the client, host page, web.xml), served
 * by Jetty's WebAppContext as WebconsoleService.launchWebConsole serves it.
 */
public class WebconsoleWarTest {

    /**
     * Relative to the working directory, so the build must have written target/war before these
     * tests run.
     */
    private static final Path WAR = Paths.get("target", "war");
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Server server;
    private static String base;

    @BeforeAll
    public static void startWar() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the operating system choose a free port; the real port is only known after
        // start.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext webAppContext = new WebAppContext(WAR.toString(), "/");
        webAppContext.setPersistTempDirectory(false);
        webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        // A web app that fails to start then makes server.start throw, so the class fails in
        // startWar rather than the tests receiving error pages.
        webAppContext.setThrowUnavailableOnStartupException(true);
        server.setHandler(webAppContext);
        server.start();
        // getLocalPort returns the chosen port only because the server has already started.
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterAll
    public static void stopWar() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void servesHostPageAndCompiledModule() throws Exception {
        HttpResponse<String> page = get("/ui.html");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<p id=\"vendor\" style=\"display: none\">"));
        assertTrue(page.body().contains("src=\"xssui/xssui.nocache.js\""));

        HttpResponse<String> bootstrap = get("/xssui/xssui.nocache.js");
        assertEquals(200, bootstrap.statusCode());

        // the permutation the compile wrote, named in its compilation mappings
        String permutation = Files.readAllLines(WAR.resolve("xssui/compilation-mappings.txt")).get(0);
        // The bootstrap script names the permutation without its suffix: a mapping line
        // "X.cache.js" must appear in it as "X".
        assertTrue(bootstrap.body().contains(permutation.replace(".cache.js", "")));
        HttpResponse<String> script = get("/xssui/" + permutation);
        assertEquals(200, script.statusCode());
        assertTrue(script.body().contains("onModuleLoad"));
    }

    @Test
    public void downloadWithoutLoginIsRefused() throws Exception {
        // With no login session the download endpoint answers 401.
        assertEquals(401, get("/xssui/download?request=task").statusCode());
    }
}
