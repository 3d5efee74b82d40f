/*
 * Renders an HTML page from an RpcServer with three parts in order: a table of its properties, a
 * table with one row per ConnectionStats from getWorkerInfos, and a worker count. Everything is
 * built into one StringBuilder and sent as a single response at the end, so nothing reaches the
 * client until the page is complete. A ConcurrentModificationException while taking the worker
 * snapshot becomes a notice on the page instead of an error response.
 */
package com.peldavik.statusserver;

import com.google.common.collect.Lists;
import com.peldavik.foundation.pbrpc.server.ConnectionStats;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.util.UnitFormatter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * HTTP GET requested page which displays the RPC server's admission control
 * properties and its socket workers.
 */
public class AdmissionControlPage extends StatusPage {
    /**
     * Set once by the constructor and queried again on every render, so each page load reflects
     * the server's state at that moment.
     */
    private final RpcServer rpcServer;

    public AdmissionControlPage(RpcServer server) {
        this.rpcServer = server;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder stringBuilder = new StringBuilder();

        StatusPageTemplate.renderHeaderWithTitle(stringBuilder, getTitle());

        stringBuilder.append("<h2>Admission Control</h2>");
        stringBuilder
                .append(HtmlTable.formatMap(this.rpcServer.getProperties(), false));
        stringBuilder.append("<h2>Socket Worker</h2>");
        // Starts as an empty list so the table and the total still render, with zero rows, if the
        // snapshot fails.
        List<ConnectionStats> connectionStats = Lists.newArrayList();
        try {
            connectionStats = this.rpcServer.getWorkerInfos();
        } catch (ConcurrentModificationException e) {
            stringBuilder
                    .append("<p><i>List missing due to concurrent modification</i><p>");
        }
        stringBuilder.append("\n<table class=\"mainTable\">\n");
        stringBuilder.append("<tr class=\"mainTable\"><td>");
        stringBuilder.append("Number of active connections");
        stringBuilder.append("</td><td>");
        stringBuilder.append("Global memory usage");
        stringBuilder.append("</td><td>");
        stringBuilder.append("Global memory share limit");
        stringBuilder.append("</td><td>");
        stringBuilder.append("Blocked connections");
        stringBuilder.append("</td></tr>");
        // Cell order must follow the four header columns above.
        for (final ConnectionStats stats : connectionStats) {
            stringBuilder.append("<tr class=\"mainTable\"><td>");
            stringBuilder.append(stats.activeConnections);
            stringBuilder.append("</td><td>");
            stringBuilder.append(UnitFormatter.formatBinaryBytes(stats.bytesRead));
            stringBuilder.append("</td><td>");
            stringBuilder.append(UnitFormatter.formatBinaryBytes(stats.bytesWritten));
            stringBuilder.append("</td><td>");
            // Pending requests are stacked one per line within the last cell.
            for (final Object pendingRequest : stats.pendingRequests) {
                stringBuilder.append(pendingRequest + "<br>\n");
            }
            stringBuilder.append("</td></tr>");
        }
        stringBuilder.append("</table>");
        // The count is the list size, one worker per ConnectionStats entry. For example, three
        // entries give "Total 3 worker threads", and a failed snapshot gives "Total 0 worker
        // threads".
        stringBuilder
                .append("Total " + connectionStats.size() + " worker threads");
        stringBuilder.append("<br>");
        StatusPageTemplate.renderFooter(stringBuilder);

        // Called only after the footer is appended, because the whole page is sent as one string.
        StatusPageTemplate.sendHtmlOrTextResponse(response, stringBuilder.toString());
    }

    @Override
    public String getTitle() {
        return "RPC Server Admission Control";
    }

    @Override
    public String getPath() {
        return "/rpc_server_admission_control";
    }

    @Override
    public boolean isPlainText() {
        return false;
    }
}
