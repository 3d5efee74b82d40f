/*
 * Holds one buffered metric stream with the qualifier it is stored under, its arrival time in
 * milliseconds (used for eviction), the full qualifier list and the metric's value type.
 * MetricsBuffer creates entries on each push or poll and hands them out as sorted snapshots.
 */
package com.peldavik.monitoring.metrics;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics.MetricDescription.ValueType;

import java.util.Collections;

public class BufferEntry implements Comparable<BufferEntry> {

    public final Metrics.MetricStream stream;
    public final long timestamp;
    public final String qualifier;
    public final Iterable<String> qualifiers;
    public final ValueType valueType;

    BufferEntry(String qualifier, long timestamp, ValueType valueType, Iterable<String> qualifiers, Metrics.MetricStream stream) {
        this.qualifier = qualifier;
        this.timestamp = timestamp;
        this.stream = stream;
        this.qualifiers = qualifiers;
        this.valueType = valueType;
    }

    /**
     * Has an empty qualifier, a zero timestamp and a null stream, so getMetricName must not be
     * called on it.
     */
    public static BufferEntry emptyEntry(ValueType valueType) {
        return new BufferEntry("", 0,  valueType, Collections.emptyList(), null);
    }

    public String getMetricName() {
        return stream.getName();
    }

    @Override
    public int compareTo(BufferEntry other) {
        return this.hashCode() - other.hashCode();
    }
}
