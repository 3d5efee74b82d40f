/*
 * Proxies a logged-in user's GET to the status page of a service or a client. doGet reads the
 * UserSession from the HTTP session, splits the path into a uuid and a page, asks statusAddress
 * for the target's base URL with the user's credentials delegated, asks statusServerToken for the
 * token the service registered, without delegation, and then forwards the request through the
 * shared HttpClient, streaming status, content type and body back. Each failing step ends the
 * request with its own status: 401 without login, 404 without a uuid or an address, 502 when a
 * lookup or the connection fails, 503 when interrupted.
 */
package com.peldavik.ui.webconsole.server;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.webconsole.WebconsoleService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

/**
 * The status pages of the services and clients, mapped at "xssui/proxy/*": "proxy/<uuid>[/page][?query]"
 * forwards a GET for the logged-in user to the status server of the service (or the status URL of
 * the client) with that uuid, as the management API names it, and hands its answer back.
 */
public class ProxyServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * One client shared by all requests and threads. The 10-second limit covers only connecting;
     * the 30-second timeout set on each request bounds the wait for the answer.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getSession(false) so a request without a login does not create a session just to be
        // refused.
        HttpSession session = request.getSession(false);
        UserSession userSession = session == null ? null
                : (UserSession) session.getAttribute(XssuiServiceImpl.USER_SESSION_ATTR);
        if (userSession == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // The path info excludes the query string. "/abc/metrics/disk" gives uuid "abc" and page
        // "/metrics/disk"; "/abc" gives page "/"; a missing path or a bare "/" leaves the uuid
        // empty, which ends in 404 below.
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        int slash = path.indexOf('/');
        String uuid = slash < 0 ? path : path.substring(0, slash);
        String page = slash < 0 ? "/" : path.substring(slash);
        if (uuid.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String base;
        // The lookup runs with the user's credentials delegated, so the management API answers
        // only the services and clients that user may list. Any RuntimeException, including the
        // wrapped PBRPCException statusAddress throws, becomes 502.
        try (RpcControl.Scope scope = RpcControl.withDelegation(userSession.getAuthenticatedUser().getUserCredentials())) {
            base = statusAddress(userSession, uuid);
        } catch (RuntimeException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "No status page for %s: %s", uuid, e.getMessage());
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
            return;
        }
        // No service with a status server and no client with a status URL carries this uuid.
        if (base == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        URI target = URI.create(base + page + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
        HttpRequest.Builder get = HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(30)).GET();
        String token;
        // The registry is asked as the web console service itself rather than as the user; without
        // a token the request goes out with no Authorization header.
        try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
            token = statusServerToken(uuid);
        } catch (RuntimeException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "No status page token for %s: %s", uuid, e.getMessage());
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
            return;
        }
        if (token != null) {
            // The status server takes the token its service registered as the password of any user.
            get.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(("admin:" + token).getBytes(StandardCharsets.UTF_8)));
        }
        // An IOException covers refused connections, timeouts and failures while the answer's
        // headers are read.
        HttpResponse<InputStream> answer;
        try {
            answer = HTTP.send(get.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Status page %s not reached: %s", target, e);
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
            return;
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets the container thread still see the interruption.
            Thread.currentThread().interrupt();
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        // Only the status code and the Content-Type are copied; the status server's other headers,
        // such as cookies or caching directives, are not passed on.
        response.setStatus(answer.statusCode());
        answer.headers().firstValue("Content-Type").ifPresent(response::setContentType);
        // The body is streamed rather than held in memory, and try-with-resources closes the
        // upstream body even when writing to the browser fails midway.
        try (InputStream body = answer.body()) {
            body.transferTo(response.getOutputStream());
        }
    }

    /** The status server token the service with this uuid registered at the registry, null for no service. */
    private String statusServerToken(String uuid) {
        // The registry client is the one stored in the servlet context under
        // WebconsoleService.REGISTRY_CLIENT_ATTR.
        DIRREGISTRYServiceClient registry =
                (DIRREGISTRYServiceClient) getServletContext().getAttribute(WebconsoleService.REGISTRY_CLIENT_ATTR);
        for (DIRREGISTRY.ServiceDescription service : registry.getServices(
                DIRREGISTRY.GetServicesRequest.newBuilder().setServiceUuid(uuid).build()).getServiceList()) {
            // The request already filters by uuid, but each answer is checked again and the first
            // exact match wins.
            if (uuid.equals(service.getServiceUuid())) {
                return service.getStatusServerToken();
            }
        }
        return null;
    }

    /** "http://host:port" of the service's status server, the client's status URL, or null. */
    private static String statusAddress(UserSession userSession, String uuid) {
        for (Object item : userSession.getMgmtSession().getServices(List.of(), uuid)) {
            MGMTAPI.ServiceDescription service = (MGMTAPI.ServiceDescription) item;
            if (uuid.equals(service.getServiceUuid()) && service.hasStatusServer()) {
                return "http://" + service.getStatusServer().getIpAddress() + ":" + service.getStatusServer().getPort();
            }
        }
        try {
            // Without a matching service, every client the user may list is scanned for the uuid
            // and a non-empty status URL.
            for (Object item : userSession.getMgmtSession().getClientList(MGMTAPI.GetClientListRequest.getDefaultInstance())) {
                MGMTAPI.Client client = (MGMTAPI.Client) item;
                if (uuid.equals(client.getClientUuid()) && !client.getStatusUrl().isEmpty()) {
                    String url = client.getStatusUrl();
                    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
                }
            }
        } catch (com.peldavik.foundation.PBRPCException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return null;
    }
}
