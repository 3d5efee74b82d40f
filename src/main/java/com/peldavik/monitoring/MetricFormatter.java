package com.peldavik.monitoring;

import com.google.common.html.HtmlEscapers;

import java.util.Map;

/**
 * HTML rendering of metric samples.
 */
final class MetricFormatter {

    private MetricFormatter() {
    }

    /**
     * Appends a list with one line per sample: its key and value.
     */
    static void appendSamples(Map samples, StringBuilder sb) {
        // An empty map still yields an empty list, "<ul></ul>".
        sb.append("<ul>");
        for (Map.Entry entry : (Iterable<Map.Entry>) samples.entrySet()) {
            // Every value must be a MetricSample, or the cast throws ClassCastException.
            MetricSample sample = (MetricSample) entry.getValue();
            // String.valueOf renders null keys or values as "null" rather than throwing.
            sb.append("<li>").append(HtmlEscapers.htmlEscaper().escape(String.valueOf(entry.getKey())))
                    .append(": ")
                    .append(HtmlEscapers.htmlEscaper().escape(String.valueOf(sample.getValue())))
                    .append("</li>");
        }
        sb.append("</ul>");
    }
}
