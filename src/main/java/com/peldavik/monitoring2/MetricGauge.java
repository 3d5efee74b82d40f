package com.peldavik.monitoring2;

import com.google.common.collect.ImmutableMap;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.EvalConsumer;
import com.peldavik.monitoring.MetricSample;

import java.util.Collections;
import java.util.Map;

/**
 * Keeps the values of an attribute selection as of the last evaluation, keyed by label, for
 * reading from other threads. Register it with the metric registry to have it evaluated.
 */
public class MetricGauge implements EvalConsumer {

    private final AttributeSelection source;

    /**
     * Replaced whole on each evaluation so readers see a consistent map.
     */
    private volatile Map<String, Object> values;

    public MetricGauge(AttributeSelection source) {
        this.source = source;
        // Empty until the first evaluate: getValue returns null and hasValue returns false.
        this.values = Collections.emptyMap();
    }

    @Override
    public void evaluate() {
        ImmutableMap.Builder<String, Object> snapshot = ImmutableMap.builder();
        // Reads the source on the evaluating thread; readers only ever see the finished snapshot.
        for (Map.Entry<String, MetricSample> entry : source.asMap().entrySet()) {
            Object value = entry.getValue().getValue();
            // Null values are skipped, because ImmutableMap rejects them. Their labels then read
            // as absent.
            if (value != null) {
                snapshot.put(entry.getKey(), value);
            }
        }
        // A single volatile write publishes the whole new map. Labels missing from this round
        // disappear.
        values = snapshot.build();
    }

    /**
     * The value of the label, or null.
     */
    public Object getValue(String label) {
        // Null means the label had no non-null value in the last evaluation, or no evaluation has
        // run yet.
        return values.get(label);
    }

    public Object getOrDefault(String label, Object defaultValue) {
        return values.getOrDefault(label, defaultValue);
    }

    public boolean hasValue(String label) {
        return values.containsKey(label);
    }

    /**
     * All values by label.
     */
    public Map<String, Object> getValues() {
        // The map is unmodifiable and may be replaced by the next evaluation; hold the reference
        // for a consistent view.
        return values;
    }

    @Override
    public String getIdentifier() {
        return "MetricGauge";
    }

    @Override
    public String getHumanReadableSummary() {
        return "MetricGauge on " + source.getSummary();
    }

    @Override
    public void appendHtml(StringBuilder sb) {
        // Describes the source, not the values held here.
        source.appendHtml(sb);
    }

    @Override
    public String toString() {
        return getIdentifier();
    }
}
