/*
 * Renders an HTML table of every metric description held by the metric system's pools, one row per
 * metric with its value type and unit, sorted by name. The descriptions are merged into one
 * name-keyed map before any output is written. The table is then wrapped in the shared header and
 * footer and sent through StatusPageTemplate, which serves it as HTML because the header starts
 * the document.
 */
package com.peldavik.statusserver;

import com.peldavik.metrics.MetricPool;
import com.peldavik.metrics.MetricSystem;
import com.peldavik.proto.Metrics.MetricDescription;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the metrics the service exports, with their value type and unit, sorted by name.
 */
public class MetricsStatusComponent extends StatusPage {

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        // The TreeMap gives name order. If a name appears in several pools, putAll keeps the
        // description from the last pool that has it.
        Map<String, MetricDescription> descriptions = new TreeMap<>();
        for (MetricPool pool : MetricSystem.getInstance().getPools()) {
            descriptions.putAll(pool.getDescriptorMap());
        }
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        builder.append("<table class=\"mainTable\">\n");
        builder.append(HtmlTable.formatRow(Arrays.asList("Metric", "Type", "Unit"), 3));
        for (MetricDescription description : descriptions.values()) {
            builder.append(HtmlTable.formatRow(Arrays.asList(description.getName(),
                    description.getValueType().toString(), description.getUnit().toString()), 3));
        }
        builder.append("</table>\n");
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "Metric Descriptions";
    }

    @Override
    public String getPath() {
        return "/metric_descriptions";
    }
}
