/*
 * Keeps parent samples whose String value matches one of a set of strings, either as a substring
 * or by equality, with an optional inversion. The four factories choose the mode and the negation.
 * evaluate rebuilds latestData on each call from copies of the samples that pass.
 */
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

    /**
     * values may be empty. Then no sample matches, so anyOf keeps nothing and anyOfNegated keeps
     * every sample.
     */
    public static MetricFilter anyOf(AttributeSelection parent, String... values) {
        return new MetricFilter(parent, MatchMode.CONTAINS_ANY_OF, false, values);
    }

    public static MetricFilter anyOfNegated(AttributeSelection parent, String... values) {
        return new MetricFilter(parent, MatchMode.CONTAINS_ANY_OF, true, values);
    }

    /**
     * The single string becomes a one-element varargs array, so exactly one value is compared.
     */
    public static MetricFilter equalTo(AttributeSelection parent, String values) {
        return new MetricFilter(parent, MatchMode.EQUALS, false, values);
    }

    public static MetricFilter notEqualTo(AttributeSelection parent, String values) {
        return new MetricFilter(parent, MatchMode.EQUALS, true, values);
    }

    @Override
    public Map evaluate() {
        // Cleared first, so samples that stopped passing drop out of the result.
        latestData.clear();
        Map evaluated = parent.evaluate();
        for (Object o : evaluated.entrySet()) {
            Map.Entry<String, MetricSample> sample = (Map.Entry<String, MetricSample>) o;
            // A sample is kept when any expected value matches, or, if negated, when none does. Its copy is stored once.
            boolean passFilter = false;
            for (String expectedValueStr : this.values) {
                // Sample values must be Strings. Any other type fails this cast with a
                // ClassCastException.
                String value = (String) sample.getValue().getValue();
                switch (matchMode) {
                    case CONTAINS_ANY_OF:
                        // Example: with values err and warn, the value warning fails on err and
                        // then matches on warn, and the loop stops there.
                        passFilter = value.contains(expectedValueStr);
                        break;
                    case EQUALS:
                        passFilter = value.equals(expectedValueStr);
                        break;
                }
                if (passFilter) {
                    // stop further processing of this values entry
                    break;
                }
            }
            // Negation is applied once to the combined result. Negated any-of drops a sample that
            // contains at least one of the values.
            if (passFilter ^ negated) {
                latestData.put(sample.getKey(), sample.getValue().copy());
            }

        }
        return latestData;
    }

    @Override
    public String describe() {
        return "StringContainsAnyOf[" + String.join(",", values) + "]";
    }
}
