package com.peldavik.monitoring;

import com.google.common.html.HtmlEscapers;

import java.util.Map;

/**
 * A selection of metric samples, keyed by their label key (e.g. "device-id=5"); the values are
 * {@link MetricSample}s. Implementations provide the samples by {@link #evaluate()} or
 * {@link #asMap()}.
 */
public interface AttributeSelection {

    /**
     * The labels of a sample that has none.
     */
    String[] NO_LABELS = new String[0];

    /**
     * The current samples by label key.
     */
    default Map evaluate() {
        return asMap();
    }

    /**
     * The current samples by label key; the same as {@link #evaluate()}.
     */
    default Map<String, MetricSample> asMap() {
        // Unchecked cast: the values must be MetricSample, as the interface requires of
        // evaluate().
        return (Map<String, MetricSample>) evaluate();
    }

    /**
     * A short description of the selection, e.g. its operator or source.
     */
    String describe();

    default String getSummary() {
        return describe();
    }

    default String getLabel() {
        return describe();
    }

    default void appendHtml(StringBuilder sb) {
        // Escaped because describe() may hold characters such as < or & that would break the page.
        sb.append(HtmlEscapers.htmlEscaper().escape(describe()));
    }
}
