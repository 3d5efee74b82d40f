/*
 * Serves the status page of one RPC server. A request can switch request-history recording on or
 * off through the history query parameter. The page then lists the server's interface names, the
 * recording state with a link to toggle it, and the recent errors and requests held in the
 * history.
 */
package com.peldavik.statusserver;

import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.rpc.RpcMethod;
import com.peldavik.rpc.server.RpcServer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Status page of an RPC server: its interfaces, and the last requests and errors of its request
 * history. The history records only while switched on ("?history=on", "?history=off").
 */
public class RpcStatusService extends StatusPage {
    private final RequestHistory history;
    /** May be null: then only the history is shown, with method ids instead of names. */
    private final RpcServer server;

    /**
     * Only a non-null server is set as the history's name resolver; with null, the constructor
     * leaves the history's resolver untouched.
     */
    public RpcStatusService(RequestHistory history, RpcServer server) {
        this.history = history;
        this.server = server;
        if (server != null) {
            history.setNameResolver(server);
        }
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        // Only the exact values "on" and "off" change recording; any other value, or no parameter,
        // leaves it as it is. The switch happens before rendering, so the page already shows the
        // new state.
        String recording = request.getParameter("history");
        if ("on".equals(recording)) {
            history.setEnabled(true);
        } else if ("off".equals(recording)) {
            history.setEnabled(false);
        }

        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        if (server != null) {
            List<String> interfaces = new ArrayList<>();
            // Each element is cast to RpcMethod and adds one interface name. Duplicate names are
            // not removed.
            for (Object method : server.getInterfaces()) {
                interfaces.add(((RpcMethod) method).getDeclaration().getInterfaceName());
            }
            builder.append("<h2>Interfaces of ").append(server.getName()).append("</h2>\n");
            builder.append(HtmlTable.formatList(interfaces, true));
        }
        builder.append("<h2>Request history</h2>\n<p>Recording is ");
        // The toggle links are relative query strings, so following one reloads this same page
        // with the parameter set.
        builder.append(history.isEnabled()
                ? "on (<a href=\"?history=off\">switch off</a>)"
                : "off (<a href=\"?history=on\">switch on</a>)");
        builder.append("</p>\n<h3>Recent errors</h3>\n");
        builder.append(HtmlTable.formatList(history.getRecentErrors(), true));
        builder.append("<h3>Recent requests</h3>\n");
        builder.append(HtmlTable.formatList(history.getRecentRequests(), true));
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "RPC Server";
    }

    @Override
    public String getPath() {
        return "/rpc_server";
    }
}
