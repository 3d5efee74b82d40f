/*
 * Renders an HTML table with one row per active RpcServer connection, followed by two summary
 * lines computed in the same loop that writes the rows. The connection list is fetched once per
 * request. A ConcurrentModificationException during that fetch leaves the table empty and asks the
 * reader to reload. Seventeen header cells are written, four of them with hover titles, and each
 * row writes seventeen cells in matching order. Most cells are raw field values; three go through
 * UnitFormatter.formatBinaryBytes, and four come from the connection's encryption settings.
 */
package com.peldavik.statusserver;

import com.peldavik.foundation.pbrpc.server.ConnectionSettings;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.util.UnitFormatter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * HTTP GET request page that displays information in a table about the current
 * connections of the RPC server.
 */
public class ConnectionsPage extends StatusPage {
    /**
     * Held for the page's lifetime and queried afresh on every render rather than cached.
     */
    private final RpcServer rpcServer;

    public ConnectionsPage(RpcServer rpcServer) {
        this.rpcServer = rpcServer;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder stringBuilder = new StringBuilder();

        StatusPageTemplate.renderHeaderWithTitle(stringBuilder, getTitle());

        stringBuilder.append("<h2>Connections</h2>");
        // An immutable empty list is the fallback, so the table and totals render with no rows and
        // show 0 if the snapshot fails.
        List<ConnectionSettings> connectionInfos = Collections.emptyList();
        try {
            connectionInfos = this.rpcServer.getActiveConnections();
        } catch (ConcurrentModificationException e) {
            stringBuilder
                    .append("<p><i>List missing due to concurrent modification, please reload page</i><p>");
        }
        stringBuilder.append("\n<table class=\"mainTable\">\n");
        stringBuilder.append("<tr class=\"mainTable\"><td>");
        stringBuilder.append("Connection endpoint");
        stringBuilder.append("</td><td>");
        stringBuilder.append("RPC target");
        stringBuilder.append("</td><td>");
        stringBuilder.append("Total number of requests");
        stringBuilder.append("</td><td>");
        stringBuilder.append("Pending requests");
        stringBuilder.append("</td><td>");
        stringBuilder.append("Pending responses");
        stringBuilder.append("</td><td>");
        stringBuilder.append("Est. memory usage");
        stringBuilder.append("</td><td>");
        stringBuilder.append("Bytes RX");
        stringBuilder.append("</td><td>");
        stringBuilder.append("Bytes TX");
        stringBuilder.append("</td><td>");
        stringBuilder.append("Closed");
        stringBuilder.append("</td><td>");
        stringBuilder.append("interestOps");
        stringBuilder.append("</td><td>");
        stringBuilder.append("times blocked");
        stringBuilder.append("</td><td>");
        stringBuilder.append("blocked for millis");
        stringBuilder.append("</td><td>");
        stringBuilder.append("keep-alives sent");
        stringBuilder.append("</td>");
        // The title attribute is a hover tooltip. &#013; is a carriage-return character reference,
        // so each security mode shows on its own line when hovered.
        stringBuilder.append("<td title=\"Connection Security Mode:&#013;"
                             + "PLAINTEXT: Plain TCP Socket; &#013;"
                             + "AUTHENTICATE: TLS to authenticate, then drop to plaintext (2.x); &#013;"
                             + "NEGOTIATE: TLS Cipher Suite decides encryption/plaintext"
                             + "\">Mode</td>");
        stringBuilder.append("<td title=\"Connection Encrypted?\">Enc?</td>");
        stringBuilder.append("<td title=\"TLS Negotiated Cipher\">Cipher</td>");
        stringBuilder.append("<td title=\"TLS Peer Certificate\">Peer Cert</th>");
        stringBuilder.append("</tr>");
        // The running totals start at zero, so an empty or failed snapshot reports zero for all
        // three. They are updated inside the row loop, so the summary needs no second pass over
        // the list.
        long blockedByBackpressure = 0;
        long totalInFlightRequests = 0;
        long totalEstimatedBufferMemoryUsage = 0;
        // Cells are positional and must stay in the same order as the header columns above.
        for (final ConnectionSettings connectionInfo : connectionInfos) {
            stringBuilder.append("<tr class=\"mainTable\"><td>");
            stringBuilder.append(connectionInfo.address);
            stringBuilder.append("</td><td>");
            stringBuilder.append(connectionInfo.targetName);
            stringBuilder.append("</td><td>");
            stringBuilder.append(connectionInfo.idleTimeout);
            stringBuilder.append("</td><td>");
            stringBuilder.append(connectionInfo.priority);
            stringBuilder.append("</td><td>");
            stringBuilder.append(connectionInfo.maxWindow);
            stringBuilder.append("</td><td>");
            stringBuilder.append(UnitFormatter.formatBinaryBytes(connectionInfo.createdAt));
            stringBuilder.append("</td><td>");
            stringBuilder.append(UnitFormatter.formatBinaryBytes(connectionInfo.requestTimeout));
            stringBuilder.append("</td><td>");
            stringBuilder.append(UnitFormatter.formatBinaryBytes(connectionInfo.connectTimeout));
            stringBuilder.append("</td><td>");
            stringBuilder.append(connectionInfo.shardIdSet);
            stringBuilder.append("</td><td>");
            stringBuilder.append(connectionInfo.currentWindow);
            stringBuilder.append("</td><td>");
            stringBuilder.append(connectionInfo.shardId);
            stringBuilder.append("</td><td>");
            stringBuilder.append(connectionInfo.bufferLimit);
            stringBuilder.append("</td><td>");
            stringBuilder.append(connectionInfo.sequenceStart);
            stringBuilder.append("</td><td>");
            // Each connection must have a non-null encryption and encryption.details here.
            // Otherwise this chain throws a NullPointerException, and render stops before anything
            // is sent.
            stringBuilder.append(connectionInfo.encryption.mode.name());
            stringBuilder.append("</td><td>");
            stringBuilder.append(connectionInfo.encryption.encrypted);
            // nowrap keeps the cipher suite, and the peer certificate in the next cell, on one
            // line each instead of wrapping inside a narrow column.
            stringBuilder.append("</td><td style=\"white-space:nowrap;\">");
            stringBuilder.append(connectionInfo.encryption.details.cipherSuite);
            stringBuilder.append("</td><td style=\"white-space:nowrap;\">");
            stringBuilder.append(connectionInfo.encryption.details.peerCertificate);
            stringBuilder.append("</td>");
            stringBuilder.append("</tr>");
            // A current window of zero is counted as a connection blocked by back-pressure.
            if (connectionInfo.currentWindow == 0) {
                blockedByBackpressure++;
            }
            // These totals are summed from the same fields shown in the columns, so the summary
            // matches the rows. For example, two rows with 3 and 4 give 7 in flight.
            totalInFlightRequests += connectionInfo.priority;
            // createdAt feeds both its formatted cell above and this total, which is formatted the
            // same way below. For example, two rows with 1024 and 2048 give 3072 bytes in total.
            totalEstimatedBufferMemoryUsage += connectionInfo.createdAt;
        }
        stringBuilder.append("</table>");
        // For example, five rows, two of them with currentWindow 0, give "Total 5 connections, of
        // which 2 are blocked for back-pressure."
        stringBuilder.append("Total " + connectionInfos.size()
                             + " connections, of which " + blockedByBackpressure
                             + " are blocked for back-pressure.<br>");
        // The in-flight total is printed as a plain number, while the memory total goes through
        // formatBinaryBytes like the per-row cell it sums.
        stringBuilder.append("Total " + totalInFlightRequests
                             + " requests in-flight with "
                             + UnitFormatter
                                     .formatBinaryBytes(totalEstimatedBufferMemoryUsage)
                             + " estimated buffer memory usage.<br>");

        StatusPageTemplate.renderFooter(stringBuilder);

        // Called once, after the footer, so the response carries the complete page as one string.
        StatusPageTemplate.sendHtmlOrTextResponse(response, stringBuilder.toString());
    }

    @Override
    public String getTitle() {
        return "RPC Server Connections";
    }

    @Override
    public String getPath() {
        return "/rpc_server_connections";
    }

    @Override
    public boolean isPlainText() {
        return false;
    }
}
