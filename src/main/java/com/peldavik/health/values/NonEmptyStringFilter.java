/*
 * Narrows a parent selection to the entries whose value is a non-empty string, and rebuilds the
 * inherited latestData map on every asMap call.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

public class NonEmptyStringFilter extends ValueFilter {

    public NonEmptyStringFilter(AttributeSelection selection) {
        super(selection);
    }

    @Override
    public Map<String, MetricSample> asMap() {
        latestData.clear();
        for (Map.Entry<String, MetricSample> entry : parent.asMap().entrySet()) {
            // Each value must be a String. The returned map is reused and cleared by the next
            // call.
            String value = (String) entry.getValue().getValue();
            if (!value.isEmpty()) {
                latestData.put(entry.getKey(), entry.getValue());
            }
        }
        return latestData;
    }

    @Override
    public String describe() {
        return "EmptyStringFilter";
    }
}
