/*
 * Reports a per-device metric as a violation once it reaches a threshold. Both factories register
 * gauges with the eval engine. forDevice checks the metric itself, while forDeviceWithinWindow
 * checks its change over the tracker window and readValue still reads the raw metric. Values are
 * read per id and truncated to long, and anything below the threshold reads as zero, which
 * describeViolation turns into null.
 */
package com.peldavik.systemstate;

import com.peldavik.monitoring.EvalEngine;

class ThresholdViolationCheck implements ViolationDescriber {
    /**
     * Default for ids that have no value in a gauge.
     */
    static final Double ZERO = 0d;

    private final String messagePrefix;
    private final String messageSuffix;
    private final com.peldavik.monitoring2.MetricGauge primarySource;
    private final com.peldavik.monitoring2.MetricGauge sourceToCheck;
    private final int threshold;

    private ThresholdViolationCheck(
            int threshold, String violationName, com.peldavik.monitoring2.MetricGauge primarySource,
            com.peldavik.monitoring2.MetricGauge sourceToCheck) {
        super();
        // The message parts are built once. With threshold 5, name Errors and value 7, the message
        // reads "Errors (7) exceeds threshold (5).".
        this.messagePrefix = violationName + " (";
        this.messageSuffix = ") exceeds threshold (" + threshold + ").";
        this.threshold = threshold;
        this.primarySource = primarySource;
        this.sourceToCheck = sourceToCheck;
    }

    static ThresholdViolationCheck forDevice(EvalEngine evalEngine, String watchedMetric, int threshold,
            String violationName) {
        final com.peldavik.monitoring2.MetricGauge gauge = new com.peldavik.monitoring2.MetricGauge(
                evalEngine.select(watchedMetric, "device-id"));
        evalEngine.addConsumer(gauge);
        // The same gauge is used both for reading and for checking.
        return new ThresholdViolationCheck(threshold, violationName, gauge, gauge);
    }

    static ThresholdViolationCheck forDeviceWithinWindow(EvalEngine evalEngine, String watchedMetric, int threshold,
            String violationName) {
        final long windowSizeInSeconds = DefectTracker.window.getInS();
        final com.peldavik.monitoring.AttributeSelection stream = evalEngine.select(watchedMetric, "device-id");
        final com.peldavik.monitoring2.MetricGauge primarySource = new com.peldavik.monitoring2.MetricGauge(stream);
        // The delta gauge shares the selected stream with the primary gauge and covers the window
        // length in seconds.
        final com.peldavik.monitoring2.MetricGauge delta = new com.peldavik.monitoring2.MetricGauge(
                new com.peldavik.health.values.DeltaExpression(
                        stream, windowSizeInSeconds));
        evalEngine.addConsumer(primarySource);
        evalEngine.addConsumer(delta);
        return new ThresholdViolationCheck(threshold, violationName, primarySource, delta);
    }

    long readValue(String id) {
        return readThresholdedValue(id, primarySource);
    }

    @Override
    public String describeViolation(String id) {
        final long value = readThresholdedValue(id, sourceToCheck);
        // With a threshold of zero or below, a value of zero or a negative value also yields null.
        if (value > 0) {
            return messagePrefix + Long.toString(value) + messageSuffix;
        } else {
            return null;
        }
    }

    private long readThresholdedValue(String id, com.peldavik.monitoring2.MetricGauge source) {
        // longValue truncates toward zero, so 4.9 against a threshold of 5 becomes 4 and then
        // reads as zero.
        final long value = ((Double) source.getOrDefault(id, ZERO)).longValue();
        if (value < threshold) {
            return ZERO.longValue();
        }
        return value;
    }
}
