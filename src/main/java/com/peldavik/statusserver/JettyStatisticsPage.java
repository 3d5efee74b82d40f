/*
 * Renders /jetty from two Jetty sources passed in by the caller. The first is the request
 * statistics of a StatisticsHandler, which supplies its own HTML. The second is the connection
 * figures of a ConnectionStatistics, which appendConnectionStats writes line by line. Both objects
 * are read at render time, so each request shows their current counters, and nothing here resets
 * them.
 */
package com.peldavik.statusserver;

import com.peldavik.util.UnitFormatter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.handler.StatisticsHandler;

public class JettyStatisticsPage extends StatusPage
{

    /**
     * Supplies request counts and timings; its toStatsHTML output is appended unchanged.
     */
    private final StatisticsHandler statisticsHandler;
    /**
     * Source of the connection counts, durations, and byte and message totals listed under the
     * Connections heading.
     */
    private final ConnectionStatistics connectionStats;

    public JettyStatisticsPage(StatisticsHandler statisticsHandler,
                               ConnectionStatistics connectionStats)
    {
        this.statisticsHandler = statisticsHandler;
        this.connectionStats = connectionStats;
    }

    @Override
    public void render(String urlPrefix, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
    {
        StringBuilder stringBuilder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(stringBuilder, getTitle());
        // This note covers the handler's output; the connection durations below carry their own
        // millis label.
        stringBuilder.append("All times are in milliseconds unless otherwise noted.<br />");
        stringBuilder.append(statisticsHandler.toStatsHTML());
        // Connection figures come after the handler's block, so they appear at the bottom of the
        // page.
        appendConnectionStats(connectionStats, stringBuilder);
        StatusPageTemplate.renderFooter(stringBuilder);
        StatusPageTemplate.sendHtmlOrTextResponse(httpServletResponse, stringBuilder.toString());
    }

    @Override
    public String getTitle()
    {
        return "Jetty Statistics";
    }

    @Override
    public String getPath()
    {
        return "/jetty";
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }

    /**
     * Writes one labelled line per statistic, each ended by a line break. Counts and durations are
     * appended as raw numbers, byte totals and byte rates go through formatDecimalBytes, and every
     * rate gets a /s suffix. For example, a received rate of 2500 bytes per second is passed to
     * formatDecimalBytes and then shown per second.
     */
    private static void appendConnectionStats(ConnectionStatistics connectionStatistics,
                                              StringBuilder stringBuilder)
    {
        // A second-level heading separates the connection block from the handler's statistics
        // above it.
        stringBuilder.append("<h2>Connections:</h2>");
        stringBuilder.append("Total connections: ").append(
                connectionStatistics.getConnectionsTotal()).append("<br />");
        stringBuilder.append("Active connections: ").append(
                connectionStatistics.getConnections()).append("<br />");
        stringBuilder.append("Max. active connections: ").append(
                connectionStatistics.getConnectionsMax()).append("<br />");
        // Mean and standard deviation are floating-point values and are appended without rounding.
        stringBuilder.append("Mean connection duration: ").append(
                connectionStatistics.getConnectionDurationMean()).append(" millis<br />");
        stringBuilder.append("Max connection duration: ").append(
                connectionStatistics.getConnectionDurationMax()).append(" millis<br />");
        stringBuilder.append("Connection duration standard deviation: ").append(
                connectionStatistics.getConnectionDurationStdDev()).append(" millis<br />");
        stringBuilder.append("Total received data: ").append(
                UnitFormatter.formatDecimalBytes(connectionStatistics.getReceivedBytes())).append("<br />");
        stringBuilder.append("Received bytes rate: ").append(
                UnitFormatter.formatDecimalBytes(connectionStatistics.getReceivedBytesRate())).append("/s<br />");
        // Message counts and message rates are plain numbers; only the byte figures are
        // unit-formatted.
        stringBuilder.append("Received messages: ").append(
                connectionStatistics.getReceivedMessages()).append("<br />");
        stringBuilder.append("Received messages rate: ").append(
                connectionStatistics.getReceivedMessagesRate()).append("/s<br />");
        stringBuilder.append("Total sent bytes: ").append(
                UnitFormatter.formatDecimalBytes(connectionStatistics.getSentBytes())).append("<br />");
        stringBuilder.append("Sent bytes rate: ").append(
                UnitFormatter.formatDecimalBytes(connectionStatistics.getSentBytesRate())).append("/s<br />");
        stringBuilder.append("Sent messages: ").append(
                connectionStatistics.getSentMessages()).append("<br />");
        stringBuilder.append("Sent messages rate: ").append(
                connectionStatistics.getSentMessagesRate()).append("/s<br />");
    }
}
