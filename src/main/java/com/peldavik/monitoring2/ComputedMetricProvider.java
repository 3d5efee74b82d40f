/*
 * Collects computed metrics and serves their current samples as metric streams on request. The
 * constructor adds the provider to the MetricSystem singleton, and metrics then join through
 * register, which records each metric and its description. fetchMetrics can first trigger the
 * refresher, then builds one stream per selected metric from its latest samples. Registration and
 * fetching share the metric list under the object lock.
 */
package com.peldavik.monitoring2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.AbstractMetric;
import com.peldavik.metrics.MetricPool;
import com.peldavik.metrics.MetricSystem;
import com.peldavik.monitoring.metrics.MetricRefresher;
import com.peldavik.proto.Metrics;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains metrics whose values get fetched (and thus computed) on demand.
 */
public class ComputedMetricProvider implements MetricPool {

    private final List<AbstractMetric> metrics;
    private final Map<String, Metrics.MetricDescription> descriptorsByName;
    private final List<Metrics.MetricDescription> descriptors;
    private final MetricRefresher flusher;

    public ComputedMetricProvider(MetricRefresher flusher) {
        MetricSystem.getInstance().addPool(this);
        this.flusher = flusher;
        this.metrics = Lists.newArrayList();
        this.descriptorsByName = Maps.newConcurrentMap();
        this.descriptors = Lists.newArrayList();
    }

    @Override
    public synchronized void register(AbstractMetric metric) {
        metrics.add(metric);
        // If two metrics share a name, both stay in the lists, but the name map keeps only the
        // later description.
        descriptorsByName.put(metric.getName(), metric.getDescription());
        descriptors.add(metric.getDescription());
    }

    @Override
    public synchronized Iterable<Metrics.MetricStream> fetchMetrics(Set<String> allowedMetrics, boolean refresh) {
        if (flusher != null && refresh) {
            flusher.refreshNow();
        }
        final List<Metrics.MetricStream> streams = Lists.newArrayList();
        // missing starts as the requested names and loses each one once it is emitted, so any name
        // left over was never matched.
        Set<String> missing = Sets.newHashSet(allowedMetrics);
        for (AbstractMetric metric : metrics) {
            // an empty selection selects all
            if (!allowedMetrics.isEmpty() && !missing.contains(metric.getName())) {
                continue;
            }
            streams.add(Metrics.MetricStream.newBuilder()
                    .setName(metric.getName())
                    .setIsFullyQualified(true)
                    .addAllSample(metric.getSamples())
                    .build());
            missing.remove(metric.getName());
        }
        if (!missing.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_INFO,
                    this,
                    "Unknown computed metrics requested: %s",
                    String.join(",", missing));
        }
        return streams;
    }

    @Override
    public synchronized Iterable<Metrics.MetricDescription> getDescriptors() {
        // Returns the internal list itself, not a copy.
        return descriptors;
    }

    @Override
    public Map<String, Metrics.MetricDescription> getDescriptorMap() {
        return descriptorsByName;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getName() {
        return "Computed Metrics";
    }
}
