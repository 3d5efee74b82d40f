/*
 * Renders the RDMA server given at construction. The page has a line saying whether RDMA is
 * enabled, then one block per element of getQueuePairs. Each block is a heading with the context's
 * index and its getContextInfo text, followed by that element rendered as a key-value table.
 */
package com.peldavik.statusserver;

import com.peldavik.rdma.RdmaServer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

/**
 * Shows the RDMA server: whether it is enabled, and per context its queue pairs with their
 * status.
 */
public class RdmaStatusPage extends StatusPage {
    private final RdmaServer rdmaServer;

    public RdmaStatusPage(RdmaServer rdmaServer) {
        this.rdmaServer = rdmaServer;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        builder.append("<p>RDMA is ").append(rdmaServer.isEnabled() ? "enabled" : "disabled").append("</p>\n");
        // Contexts are numbered by their position in getQueuePairs, starting at 0, and
        // getContextInfo receives that index. Both methods must therefore list contexts in the
        // same order.
        int context = 0;
        for (Object queuePairs : rdmaServer.getQueuePairs()) {
            builder.append("<h2>Context ").append(context)
                    .append(": ").append(rdmaServer.getContextInfo(context)).append("</h2>\n");
            // Each element must be a Map. Anything else throws ClassCastException, which
            // ModuleHandler logs and answers with status 500 if the response is not yet committed.
            builder.append(HtmlTable.formatMap((Map<?, ?>) queuePairs, true));
            context++;
        }
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "RDMA";
    }

    @Override
    public String getPath() {
        return "/rdma";
    }
}
