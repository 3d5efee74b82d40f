/*
 * Answers as a ValueStream for a metric with no samples. Every read yields an empty map, and
 * expiry and key checks accept anything and do nothing.
 */
package com.peldavik.monitoring;

import com.google.common.html.HtmlEscapers;

import java.util.Collections;
import java.util.Map;

/**
 * A stream of a metric for which there are no samples.
 */
public class EmptyMetricStream implements ValueStream {

    private final String metricName;

    public EmptyMetricStream(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getMetricName() {
        return metricName;
    }

    @Override
    public Map getLatestData() {
        // Through the ValueStream defaults, evaluate() and asMap() also return this empty map.
        return Collections.emptyMap();
    }

    @Override
    public void expireSamples(long lastUpdateMs) {
    }

    @Override
    public void describe(StringBuilder sb) {
        // The metric name is HTML-escaped because it goes into markup.
        sb.append("<strong>EmptyMetricStream</strong>[")
                .append(HtmlEscapers.htmlEscaper().escape(metricName)).append("]");
    }

    @Override
    public String getTypeName() {
        return "EmptyMetricStream";
    }

    @Override
    public void validateKeys(String metricName, String... keys) {
    }
}
