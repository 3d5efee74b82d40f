/*
 * Acts as a map-shaped attribute selection that answers every key with a sample holding one fixed
 * double. containsKey is always true, and get builds a fresh sample on each call. asMap hands out
 * the instance itself, so iterating it shows only what the underlying HashMap holds.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.HashMap;
import java.util.Map;

/**
 * Returns the fixed constant double value for each label.
 */
@SuppressWarnings("serial")
public class DoubleConstant2
             extends HashMap<String, MetricSample>
             implements AttributeSelection {

    public static final DoubleConstant2 ZERO = new DoubleConstant2(0d);

    private final Double value;
    private final String[] labels;

    public DoubleConstant2(double value) {
        this.value = Double.valueOf(value);
        this.labels = NO_LABELS;
    }

    public DoubleConstant2(String[] labels, double value) {
        this.labels = labels;
        this.value = Double.valueOf(value);
    }

    public MetricSample evaluate(Object obj) {
        // Each sample carries timestamp 0 and the labels given at construction, or NO_LABELS for
        // the one-argument form.
        return MetricSample.createSample(labels, value, 0L);
    }

    @Override
    public boolean containsKey(Object key) {
        return true;
    }

    @Override
    public void appendHtml(StringBuilder sb) {
        sb.append("<strong>DoubleConstant:</strong>&nbsp;").append(value);
    }

    @Override
    public Map<String, MetricSample> asMap() {
        return this;
    }

    @Override
    public String describe() {
        return "Constant(" + value + ")";
    }

    @Override
    public String getSummary() {
        return describe();
    }

    @Override
    public MetricSample get(Object obj) {
        return evaluate(obj);
    }
}
