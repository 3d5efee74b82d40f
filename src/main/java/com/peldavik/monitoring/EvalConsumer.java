package com.peldavik.monitoring;

/**
 * Registered with the {@link MetricRegistry}; evaluated after each round of data stream updates.
 */
public interface EvalConsumer {

    void evaluate();

    String getIdentifier();

    default String getHumanReadableSummary() {
        return getIdentifier();
    }

    /**
     * Appends an HTML description of what the consumer evaluates.
     */
    default void appendHtml(StringBuilder sb) {
        // The summary is escaped, so markup in an identifier is shown as text.
        sb.append(com.google.common.html.HtmlEscapers.htmlEscaper().escape(getHumanReadableSummary()));
    }
}
