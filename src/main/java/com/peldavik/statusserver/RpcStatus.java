/*
 * Builds the RPC section of the landing page. refresh fetches the metric streams of every pool and
 * keeps those named under /rpc_server/ or /rpc_client/ that have a description. It formats their
 * samples into a name-sorted table and caches the resulting HTML, which toHtml returns until the
 * next refresh.
 */
package com.peldavik.statusserver;

import com.google.common.collect.ImmutableSet;
import com.peldavik.metrics.MetricPool;
import com.peldavik.metrics.MetricSystem;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.Metrics.MetricStream;

import java.util.Map;
import java.util.TreeMap;

/**
 * Landing page section with the RPC server's and client's metrics, sampled from the metric pools.
 */
class RpcStatus implements StatusSection {

    /**
     * Volatile, so a toHtml call on a request thread sees the latest string built by refresh on
     * another thread. The string is empty until the first refresh.
     */
    private volatile String html = "";

    @Override
    public void refresh() {
        Map<String, String> rows = new TreeMap<>();
        for (MetricPool pool : MetricSystem.getInstance().getPools()) {
            Map<String, MetricDescription> descriptions = pool.getDescriptorMap();
            for (MetricStream stream : pool.fetchMetrics(ImmutableSet.of(), false)) {
                MetricDescription description = descriptions.get(stream.getName());
                // A stream with no description in its own pool is skipped, because formatting its
                // samples needs the description.
                if (description != null && (stream.getName().startsWith("/rpc_server/")
                        || stream.getName().startsWith("/rpc_client/"))) {
                    rows.put(stream.getName(),
                            MetricsFormatter.formatSamples(description, stream.getSampleList()));
                }
            }
        }
        StringBuilder b = new StringBuilder("<h2>RPC</h2>\n");
        b.append(HtmlTable.formatMap(rows, true));
        // The section is assembled locally and published with one write, so readers never see a
        // half-built string.
        html = b.toString();
    }

    @Override
    public String toHtml() {
        return html;
    }
}
