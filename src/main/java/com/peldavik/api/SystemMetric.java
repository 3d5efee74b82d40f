package com.peldavik.api;

import com.peldavik.proto.Metrics;

import java.util.List;

/**
 * The samples of one metric as the API hands them out: numbers (with the interval of a time
 * series), texts, a counter map or values per qualifier list. Lists are kept as given.
 */
public class SystemMetric {

    public final String metricName;
    public final int intervalMs;
    /**
     * Each factory sets exactly one of these four fields and leaves the other three null, so
     * readers tell the kind of metric by which one is set. values is a raw List and holds Doubles
     * when built by createWithDoubleValues.
     */
    public final List values;
    public final List textValues;
    public final Metrics.CounterMap counterMap;
    public final List<QualifiersValue> qualifiersValues;

    /**
     * No list is copied, so later changes by the caller show through, such as samples added to
     * qualifiersValues.
     */
    private SystemMetric(String metricName, int intervalMs, List values, List textValues,
            Metrics.CounterMap counterMap, List<QualifiersValue> qualifiersValues) {
        this.metricName = metricName;
        this.intervalMs = intervalMs;
        this.values = values;
        this.textValues = textValues;
        this.counterMap = counterMap;
        this.qualifiersValues = qualifiersValues;
    }

    public static SystemMetric createWithDoubleValues(String metricName, int intervalMs,
            List<Double> values) {
        return new SystemMetric(metricName, intervalMs, values, null, null, null);
    }

    public static SystemMetric createWithStringValues(String metricName, int intervalMs,
            List<String> textValues) {
        return new SystemMetric(metricName, intervalMs, null, textValues, null, null);
    }

    public static SystemMetric createWithCounterMapValues(String metricName, int intervalMs,
            Metrics.CounterMap counterMap) {
        return new SystemMetric(metricName, intervalMs, null, null, counterMap, null);
    }

    /** @param qualifiersValues a list samples of the metric are added to */
    public static SystemMetric createWithQualifiersValues(String metricName, int intervalMs,
            List<QualifiersValue> qualifiersValues) {
        return new SystemMetric(metricName, intervalMs, null, null, null, qualifiersValues);
    }

    /** A value of the metric for one list of qualifiers. */
    public static class QualifiersValue {
        /**
         * Kept as given, not copied.
         */
        public final List<String> qualifiers;
        public final double value;

        public QualifiersValue(List<String> qualifiers, double value) {
            this.qualifiers = qualifiers;
            this.value = value;
        }
    }
}
