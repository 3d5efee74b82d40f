package com.peldavik.monitoring;

import java.util.Map;

/**
 * The latest samples of one metric, kept up to date by the {@link EvalEngine} from the
 * metrics buffer.
 */
public interface ValueStream extends AttributeSelection {

    String getMetricName();

    /**
     * The latest sample per label key.
     */
    Map getLatestData();

    /**
     * Merges the samples that arrived since the given time and drops expired ones.
     */
    void expireSamples(long lastUpdateMs);

    /**
     * Appends an HTML description of the stream and its samples.
     */
    void describe(StringBuilder sb);

    String getTypeName();

    /**
     * Checks that the stream was created for this metric and these primary keys.
     */
    void validateKeys(String metricName, String... keys);

    @Override
    default Map evaluate() {
        // Evaluation only reads the latest samples; merging and expiry happen in expireSamples.
        return getLatestData();
    }

    @Override
    default String describe() {
        // Example: type name T and metric m give "T[m]".
        return getTypeName() + "[" + getMetricName() + "]";
    }

    @Override
    default void appendHtml(StringBuilder sb) {
        // The HTML form includes the samples; describe() gives only the short name.
        describe(sb);
    }
}
