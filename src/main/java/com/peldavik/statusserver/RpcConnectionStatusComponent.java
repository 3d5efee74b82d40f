/*
 * Renders three sections about the RPC server given at construction. The first is a table with one
 * row per worker from getWorkerInfos. The second is a two-column table of the server's request
 * counters and thread pool counts. The third shows the server's properties as a key-value table.
 * The whole page is built in one StringBuilder and sent once.
 */
package com.peldavik.statusserver;

import com.peldavik.foundation.concurrent.PoolStats;
import com.peldavik.foundation.concurrent.RequestStats;
import com.peldavik.foundation.pbrpc.server.ConnectionStats;
import com.peldavik.foundation.pbrpc.server.RpcServer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;

/**
 * Status page of the RPC server's connection workers: per worker its connections, bytes and
 * pending requests, and the server's request and queue counters and properties.
 */
public class RpcConnectionStatusComponent extends StatusPage {
    private final RpcServer rpcServer;

    public RpcConnectionStatusComponent(RpcServer rpcServer) {
        this.rpcServer = rpcServer;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());

        builder.append("<h2>Workers</h2>\n<table class=\"mainTable\">\n");
        builder.append(HtmlTable.formatRow(Arrays.asList("Worker", "Active connections", "Bytes RX",
                "Bytes TX", "Pending requests"), 5));
        // Workers are numbered by their position in getWorkerInfos, starting at 0; the number does
        // not come from the stats themselves.
        int worker = 0;
        for (Object info : rpcServer.getWorkerInfos()) {
            // Every element of getWorkerInfos must be a ConnectionStats, or the cast throws.
            ConnectionStats stats = (ConnectionStats) info;
            // A null pendingRequests collection is shown as 0 pending requests instead of failing
            // the row.
            builder.append(HtmlTable.formatRow(Arrays.asList(Integer.toString(worker++),
                    Integer.toString(stats.activeConnections), Long.toString(stats.bytesRead),
                    Long.toString(stats.bytesWritten),
                    Integer.toString(stats.pendingRequests == null ? 0 : stats.pendingRequests.size())), 5));
        }
        builder.append("</table>\n");

        // The request and pool stats are fetched once each, so every row of the second table reads
        // from the same two objects.
        RequestStats requests = rpcServer.getRequestStats();
        PoolStats pool = rpcServer.getPoolStats();
        builder.append("<h2>Requests</h2>\n<table class=\"mainTable\">\n");
        builder.append(HtmlTable.formatRow(Arrays.asList("Requests", Long.toString(requests.requests)), 2));
        builder.append(HtmlTable.formatRow(Arrays.asList("Errors", Long.toString(requests.errors)), 2));
        builder.append(HtmlTable.formatRow(Arrays.asList("Bytes", Long.toString(requests.bytes)), 2));
        builder.append(HtmlTable.formatRow(Arrays.asList("Active in pool", Long.toString(pool.activeCount)), 2));
        builder.append(HtmlTable.formatRow(Arrays.asList("Total in pool", Long.toString(pool.totalCount)), 2));
        builder.append("</table>\n");

        builder.append("<h2>Properties</h2>\n");
        builder.append(HtmlTable.formatMap(rpcServer.getProperties(), true));
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "RPC Server Workers";
    }

    @Override
    public String getPath() {
        return "/rpc_server_workers";
    }
}
