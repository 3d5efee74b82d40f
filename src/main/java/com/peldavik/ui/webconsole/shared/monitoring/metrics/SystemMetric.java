/*
 * Carries one named metric sample: numeric values, text values, counter map entries and qualified
 * values, plus an interval in milliseconds. An instance is filled in one step from a Builder,
 * whose fields are taken over by reference, and is then read only through getters. createDefault
 * gives a placeholder metric with a zero interval, a single 0.0 value and empty lists for the
 * other three kinds.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SystemMetric implements Serializable {
    private static final long serialVersionUID = 2L;

    private String metricName;
    private int intervalMs;
    private List<Double> values;
    private List<String> textValues;
    private List<CounterMapEntry> counterMapEntries;
    private List<QualifiersValue> qualifiersValues;

    public static class Builder {
        private String metricName;
        private int intervalMs;
        private List<Double> values;
        private List<String> textValues;
        private List<CounterMapEntry> counterMapEntries;
        private List<QualifiersValue> qualifiersValues;

        public Builder metricName(String metricName) {
            this.metricName = metricName;
            return this;
        }

        public Builder intervalMs(int intervalMs) {
            this.intervalMs = intervalMs;
            return this;
        }

        public Builder values(List<Double> values) {
            this.values = values;
            return this;
        }

        public Builder textValues(List<String> textValues) {
            this.textValues = textValues;
            return this;
        }

        public Builder counterMapEntries(List<CounterMapEntry> counterMapEntries) {
            this.counterMapEntries = counterMapEntries;
            return this;
        }

        public Builder qualifiersValues(List<QualifiersValue> qualifiersValues) {
            this.qualifiersValues = qualifiersValues;
            return this;
        }

        public SystemMetric build() {
            return new SystemMetric(this);
        }
    }

    /**
     * Leaves the name and all four lists null and the interval 0, so every getter on such an
     * instance returns null or 0.
     */
    @Deprecated
    public SystemMetric() {

    }

    /**
     * Lists are shared with the builder and with whoever passed them in, so later changes made
     * through any of them are visible in this metric.
     */
    public SystemMetric(Builder builder) {
        this.metricName = builder.metricName;
        this.intervalMs = builder.intervalMs;
        this.values = builder.values;
        this.textValues = builder.textValues;
        this.counterMapEntries = builder.counterMapEntries;
        this.qualifiersValues = builder.qualifiersValues;
    }

    public String getMetricName() {
        return metricName;
    }

    public int getIntervalMs() {
        return intervalMs;
    }

    public List<Double> getValuesList() {
        return values;
    }

    public List<String> getTextValuesList() {
        return textValues;
    }

    public List<CounterMapEntry> getCounterMapEntries() {
        return counterMapEntries;
    }

    public List<QualifiersValue> getQualifiersValues() {
        return qualifiersValues;
    }

    /**
     * The values list comes from Arrays.asList and is fixed-size: setting its single element
     * works, but add or remove throws UnsupportedOperationException. The other three lists are
     * empty ArrayLists that can grow.
     */
    public static SystemMetric createDefault(String metricName) {
        return new SystemMetric.Builder()
                .metricName(metricName)
                .intervalMs(0)
                .values(Arrays.asList(0.0))
                .textValues(new ArrayList<String>())
                .counterMapEntries(new ArrayList<CounterMapEntry>())
                .qualifiersValues(new ArrayList<QualifiersValue>())
                .build();
    }

}
