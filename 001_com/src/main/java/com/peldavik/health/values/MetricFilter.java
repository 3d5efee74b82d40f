package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

public class MetricFilter extends ValueFilter {
    private final String[] values;
    private MatchMode matchMode;
    private boolean negated;

    private MetricFilter(AttributeSelection parent, MatchMode matchMode, boolean negated, String... values) {
        super(parent);
        this.matchMode = matchMode;
        this.negated = negated;
        this.values = values;
    }

    public static MetricFilter anyOf(AttributeSelection parent, String... values) {
        return new MetricFilter(parent, MatchMode.CONTAINS_ANY_OF, false, values);
    }

    public static MetricFilter anyOfNegated(AttributeSelection parent, String... values) {
        return new MetricFilter(parent, MatchMode.CONTAINS_ANY_OF, true, values);
    }

    public static MetricFilter equalTo(AttributeSelection parent, String values) {
        return new MetricFilter(parent, MatchMode.EQUALS, false, values);
    }

    public static MetricFilter notEqualTo(AttributeSelection parent, String values) {
        return new MetricFilter(parent, MatchMode.EQUALS, true, values);
    }

    @Override
    public Map evaluate() {
        latestData.clear();
        Map evaluated = parent.evaluate();
        for (Object o : evaluated.entrySet()) {
            Map.Entry<String, MetricSample> sample = (Map.Entry<String, MetricSample>) o;
            // A sample is kept as soon as any expected value passes. Its copy is stored once.
            for (String expectedValueStr : this.values) {
                boolean passFilter = false;
                String value = (String) sample.getValue().getValue();
                switch (matchMode) {
                    case CONTAINS_ANY_OF:
                        // Holds only for String sample values. Other value types fail the cast.
                        passFilter = value.contains(expectedValueStr);
                        break;
                    case EQUALS:
                        passFilter = value.equals(expectedValueStr);
                        break;
                }
                // Negation is applied per expected value. Negated any-of keeps a sample that lacks
                // at least one of the values: with values a,b and sample value "a", b is missing,
                // so the sample is kept.
                passFilter ^= negated;
                if (passFilter) {
                    latestData.put(sample.getKey(), sample.getValue().copy());
                    // stop further processing of this values entry and move to
                    // the next one
                    break;
                }
            }

        }
        return latestData;
    }

    @Override
    public String describe() {
        return "StringContainsAnyOf[" + String.join(",", values) + "]";
    }
}
