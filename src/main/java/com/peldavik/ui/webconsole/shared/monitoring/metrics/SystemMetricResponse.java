/*
 * Pairs one SystemMetric with a single qualifier key and value, set through a Builder whose fields
 * start null. The request can list many qualifier values under one key, but a response carries
 * only one value.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import java.io.Serializable;

/**
 * Response including the requested metric and the qualifier value / key
 * to distinguish metrics for different nodes (servers, volumes, clients, ..).
 */
public class SystemMetricResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Builder {
        private SystemMetric metric;
        private String qualifierValue;
        private String qualifierKey;

        public Builder() {
        }

        public Builder metric(SystemMetric metric) {
            this.metric = metric;
            return this;
        }

        public Builder qualifierValue(String qualifierValue) {
            this.qualifierValue = qualifierValue;
            return this;
        }

        public Builder qualifierKey(String qualifierKey) {
            this.qualifierKey = qualifierKey;
            return this;
        }

        public SystemMetricResponse build() {
            return new SystemMetricResponse(this);
        }
    }

    private SystemMetric metric;
    private String qualifierValue;
    private String qualifierKey;

    /**
     * Leaves the metric, the key and the value null.
     */
    @Deprecated
    public SystemMetricResponse() {
    }

    /**
     * Private, so outside code can create a filled response only through the Builder. The metric
     * is held by reference, not copied.
     */
    private SystemMetricResponse(Builder builder) {
        this.metric = builder.metric;
        this.qualifierValue = builder.qualifierValue;
        this.qualifierKey = builder.qualifierKey;
    }

    public SystemMetric getMetric() {
        return metric;
    }

    public String getQualifierValue() {
        return qualifierValue;
    }

    public String getQualifierKey() {
        return qualifierKey;
    }

}
