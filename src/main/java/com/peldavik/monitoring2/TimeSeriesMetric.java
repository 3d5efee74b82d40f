/*
 * Re-samples the values of an attribute selection into per-key time series and exposes them as one
 * metric whose name has a /timeseries prefix. Each evaluate pushes every current value into a
 * TimeSeriesBuffer for its key, created the first time that key appears. getSamples turns each
 * buffer into a TimeSeries sample qualified by that key. The buffers do the thinning: a value is
 * kept only if its timestamp is at least intervalMs after the last kept one, and the oldest value
 * is evicted once capacity is reached.
 */
package com.peldavik.monitoring2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.metrics.AbstractMetric;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.EvalConsumer;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring.MetricSample;
import com.peldavik.proto.Metrics;

import java.util.List;
import java.util.Map;

/**
 * Re-samples values from an arbitrary query into a time series that is exposed.
 */
public class TimeSeriesMetric extends AbstractMetric implements EvalConsumer {

    private final AttributeSelection source;
    /**
     * Keyed by the source map's keys, not by the samples' labels; entries stay until clearSamples.
     */
    private final Map<String, TimeSeriesBuffer> seriesByKey;
    private final int intervalMs;
    private final int capacity;

    /**
     *
     * @param provider service that will expose the metric values
     * @param intervalMs minimum interval between retained samples
     * @param capacity number of samples to keep
     */
    public TimeSeriesMetric(MetricRegistry metricRegistry,
                            AttributeSelection source,
                            ComputedMetricProvider provider,
                            String name,
                            String description,
                            int intervalMs,
                            int capacity) {
        super(provider, "/timeseries" + name,
                Metrics.MetricDescription.ValueType.TIME_SERIES,
                Metrics.MetricDescription.Unit.NO_UNIT,
                description);
        this.source = source;
        this.intervalMs = intervalMs;
        this.capacity = capacity;
        this.seriesByKey = Maps.newConcurrentMap();
        metricRegistry.addConsumer(this);
    }

    @Override
    public void evaluate() {
        final Map<String, MetricSample> values = source.asMap();
        for (Map.Entry<String, MetricSample> entry : values.entrySet()) {
            TimeSeriesBuffer timeSeries = seriesByKey.get(entry.getKey());
            if (timeSeries == null) {
                timeSeries = new TimeSeriesBuffer(intervalMs, capacity);
                seriesByKey.put(entry.getKey(), timeSeries);
            }
            // Values must be Doubles. E.g. with intervalMs 1000, after a kept sample at 10000, one
            // at 10400 is dropped and one at 11000 is kept.
            timeSeries.add((Double) entry.getValue().getValue(), entry.getValue().getTimestampMillis());
        }
    }

    @Override
    public List<Metrics.ValueSample> getSamples() {
        final List<Metrics.ValueSample> samples = Lists.newArrayList();
        // Each buffer's getValues returns a copy taken under that buffer's lock.
        for (Map.Entry<String, TimeSeriesBuffer> entry : seriesByKey.entrySet()) {
            Metrics.TimeSeries.Builder timeSeries = Metrics.TimeSeries.newBuilder()
                    .setIntervalMs(intervalMs);
            timeSeries.addAllValue(entry.getValue().getValues());
            samples.add(Metrics.ValueSample.newBuilder()
                    .setTimeSeries(timeSeries)
                    .addQualifier(entry.getKey())
                    .build());
        }
        return samples;
    }

    @Override
    protected void clearSamples() {
        // Drops all buffers, so the next evaluate starts each series empty.
        seriesByKey.clear();
    }

    @Override
    public void appendHtml(StringBuilder stringBuilder) {
        source.appendHtml(stringBuilder);
    }

    @Override
    public String getIdentifier() {
        return "TimeSeries[" + getName() + "]";
    }

    @Override
    public String getHumanReadableSummary() {
        return "TimeSeriesMetric on " + source.getSummary();
    }

    @Override
    public String toString() {
        return getIdentifier();
    }
}
