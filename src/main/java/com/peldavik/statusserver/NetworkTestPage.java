/*
 * Renders an HTML page that shows the current state of a network test, all read from the given
 * NetworkTestState at request time. The page shows the status text and the host list first. It
 * then shows three tables: pending jobs keyed by test id, per-test results, and raw results in
 * their list order. Each table row holds the test id in one cell and, in the next, a nested
 * parameter table built by HtmlTable. rateString and histogramTable format per-result values for
 * those nested tables. The page keeps no state of its own beyond the state reference.
 */
package com.peldavik.statusserver;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult;
import com.peldavik.util.UnitFormatter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

public class NetworkTestPage extends StatusPage {
    private static final String TITLE = "Network Test";
    private static final String PATH = "/network-test";

    /**
     * Supplied by the caller and only read here. Every render reflects whatever the state holds at
     * that moment.
     */
    private final NetworkTestState testState;

    public NetworkTestPage(NetworkTestState testState) {
        this.testState = testState;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder stringBuilder = new StringBuilder();

        StatusPageTemplate.renderHeaderWithTitle(stringBuilder, getTitle());

        stringBuilder.append("<h2>Network Test Status</h2>");
        stringBuilder.append("<pre>").append(testState.getStatus()).append("</pre>");

        // Hosts taking part in the test
        stringBuilder.append("<h2>Network Test Hosts</h2>");
        stringBuilder.append("<p>").append(testState.getHosts()).append("</p>");

        // Jobs still pending
        {
            stringBuilder.append("<h2>Connection Test Jobs Left</h2>");

            stringBuilder.append("<table class=\"mainTable\">\n");
            // Each pending job becomes its own row keyed by its test id, so one test id may appear
            // on several rows.
            for (Map.Entry<String, ConnectionTestJob> entry : testState.getPendingJobs().entries()) {
                String testId = entry.getKey();
                ConnectionTestJob job = entry.getValue();
                // The RPC target is also put into the row's title attribute, so a browser shows it
                // as a tooltip over the whole row.
                stringBuilder.append("<tr class=\"mainTable\" title=\"").append(job.getRpcTarget()).append("\">");
                {
                    stringBuilder.append("<td>");
                    stringBuilder.append(testId);
                    stringBuilder.append("</td><td>");
                    {
                        // A HashMap keeps no insertion order, so the order of these five
                        // parameters depends on the hash and on HtmlTable.formatMap, not on the
                        // order of the put calls. The four times are written as raw millisecond
                        // numbers.
                        Map<String, String> params = Maps.newHashMap();
                        params.put("RPC target", job.getRpcTarget());
                        params.put("Test start time global ms", Long.toString(job.getTestStartTimeGlobalMs()));
                        params.put("Test end time global ms", Long.toString(job.getTestEndTimeGlobalMs()));
                        params.put("Measure start time global ms", Long.toString(job.getMeasureStartTimeGlobalMs()));
                        params.put("Measure end time global ms", Long.toString(job.getMeasureEndTimeGlobalMs()));

                        stringBuilder.append(HtmlTable.formatMap(params, true));
                    }
                    stringBuilder.append("</td>");
                }
                stringBuilder.append("</tr>");
            }
            stringBuilder.append("</table>\n");
        }

        // Completed Job Results (Aggregated)
        {
            stringBuilder.append("<h2>Connection Test Jobs Results</h2>");

            stringBuilder.append("<table class=\"mainTable\">\n");
            // Same row layout as the pending table, but fed from the job results keyed by test id.
            for (Map.Entry<String, ConnectionTestJobResult> entry : testState.getJobResults().entries()) {
                String testId = entry.getKey();
                ConnectionTestJobResult jobResult = entry.getValue();
                stringBuilder.append("<tr class=\"mainTable\" title=\"").append("\">");
                {
                    stringBuilder.append("<td>");
                    stringBuilder.append(testId);
                    stringBuilder.append("</td><td>");
                    {
                        // The multimap has hash keys, so the display order of the parameters is
                        // not tied to insertion order. Each key receives exactly one value here.
                        Multimap<String, String> params = MultimapBuilder.hashKeys().arrayListValues().build();
                        params.put("Result", jobResult.getTestResult().name());
                        params.put("Bytes Sent", Long.toString(jobResult.getBytesSent()));
                        params.put("Bytes Received", Long.toString(jobResult.getBytesReceived()));
                        // The value is a complete nested HTML table from histogramTable, placed
                        // inside the parameter table.
                        params.put("Latency", histogramTable(jobResult.getHistogramBucketList()));

                        stringBuilder.append(HtmlTable.formatMultimap(params, true));
                    }
                    stringBuilder.append("</td>");
                }
                stringBuilder.append("</tr>");
            }
            stringBuilder.append("</table>\n");
        }

        // Completed Job Results (Detailed)
        {
            stringBuilder.append("<h2>Raw Test Jobs Results</h2>");

            stringBuilder.append("<table class=\"mainTable\">\n");
            // Raw results come as a plain sequence, so the test id is read from each result
            // instead of from a key.
            for (ConnectionTestJobResult jobResult : testState.getRawResults()) {
                stringBuilder.append("<tr class=\"mainTable\" title=\"").append("\">");
                {
                    stringBuilder.append("<td>");
                    stringBuilder.append(jobResult.getTestId());
                    stringBuilder.append("</td><td>");
                    {
                        Multimap<String, String> params = MultimapBuilder.hashKeys().arrayListValues().build();
                        params.put("Result", jobResult.getTestResult().name());
                        // The rate is bytes times 1000 divided by the duration in ms, giving bytes
                        // per second. For example, 5,000,000 bytes over 2000 ms is 2,500,000 B/s.
                        // The long division truncates, and a zero duration shows no rate.
                        params.put("Bytes Sent", Long.toString(jobResult.getBytesSent())
                                                 + rateString(jobResult.getBytesSent(), jobResult.getTestDurationMillis()));
                        params.put("Bytes Received", Long.toString(jobResult.getBytesReceived())
                                                     + rateString(jobResult.getBytesReceived(), jobResult.getTestDurationMillis()));
                        params.put("Latency", histogramTable(jobResult.getHistogramBucketList()));
                        // The sample list is written through its toString form inside pre, so its
                        // line breaks are kept.
                        params.put("Metrics", "<pre>"+jobResult.getMetricSampleList()+"</pre>");

                        stringBuilder.append(HtmlTable.formatMultimap(params, true));
                    }
                    stringBuilder.append("</td>");
                }
                stringBuilder.append("</tr>");
            }
            stringBuilder.append("</table>\n");
        }

        StatusPageTemplate.renderFooter(stringBuilder);

        StatusPageTemplate.sendHtmlOrTextResponse(response, stringBuilder.toString());
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getPath() {
        return PATH;
    }

    @Override
    public boolean isPlainText() {
        return false;
    }

    /**
     * Rate suffix in bytes per second, or an empty string when the duration is zero.
     */
    private static String rateString(long bytes, long durationMillis) {
        if (durationMillis == 0) {
            return "";
        }
        return " " + UnitFormatter.formatDecimalBytes(bytes * 1000 / durationMillis) + "/s";
    }

    /**
     * Builds a two-row table with one column per bucket, in list order. The first row holds each
     * upper bound formatted as a duration followed by an ellipsis, and the second holds the counts
     * right-aligned beneath them. Example: buckets with upper bounds 100 and 1000 micros and
     * counts 5 and 2 give two columns, with 5 under the first bound and 2 under the second. An
     * empty list gives a table with two empty rows.
     */
    private static String histogramTable(List<ConnectionTestJobResult.HistogramBucket> buckets) {
        StringBuilder ret = new StringBuilder("<table border=\"0\">");
        ret.append("<tr>");
        for (ConnectionTestJobResult.HistogramBucket bucket : buckets) {
            ret.append("<td>").append(UnitFormatter.formatMicrosDuration(bucket.getUpperBoundMicros()))
                    .append("…").append("</td>");
        }
        ret.append("</tr>");
        ret.append("<tr>");
        for (ConnectionTestJobResult.HistogramBucket bucket : buckets) {
            ret.append("<td style=\"text-align:right;\">")
                    .append(bucket.getCount())
                    .append("</td>");
        }
        ret.append("</tr>");
        ret.append("</table>");
        return ret.toString();

    }
}
