package com.peldavik.statusserver;

import com.peldavik.foundation.logging.Logging;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Routes each request to the module whose path is the longest prefix of the request target; "/"
 * goes to the landing page registered under the empty path.
 */
class ModuleHandler extends AbstractHandler {

    /**
     * Shared with the status server, so modules registered later are found.
     */
    private final Map modules;

    ModuleHandler(Map modules) {
        this.modules = modules;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
        StatusPage module = findModule(target);
        if (module == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No status page at " + target);
            baseRequest.setHandled(true);
            return;
        }
        try {
            module.render(target, request, response);
        } catch (RuntimeException e) {
            // A failing page is logged and answered here, so one broken module cannot fail the
            // server. Only runtime exceptions are caught; an IOException goes on to Jetty.
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Status page %s failed: %s", module.getPath(), e);
            // Once the response is committed its status can no longer change, and sendError would
            // throw IllegalStateException.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
            }
        }
        // Set on every path, so no later handler answers the same request.
        baseRequest.setHandled(true);
    }

    private StatusPage findModule(String target) {
        if (target.equals("/") || target.isEmpty()) {
            return (StatusPage) modules.get(StatusPage2.ROOT_PATH);
        }
        // Strip one path element at a time: "/strace/full" is served by "/strace".
        String path = target.endsWith("/") ? target.substring(0, target.length() - 1) : target;
        while (!path.isEmpty()) {
            StatusPage module = (StatusPage) modules.get(path);
            // The entry with the empty path is the landing page and never serves as a prefix
            // match, so "/nope" gets a 404 rather than the landing page.
            if (module != null && !module.getPath().isEmpty()) {
                return module;
            }
            int slash = path.lastIndexOf('/');
            // For "/strace", lastIndexOf gives 0 and the loop ends with "", so "/" itself is never
            // looked up.
            path = slash <= 0 ? "" : path.substring(0, slash);
        }
        return null;
    }
}
