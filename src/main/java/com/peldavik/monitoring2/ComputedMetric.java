/*
 * Publishes values computed from an attribute selection as protobuf value samples. The constructor
 * registers the metric as an eval consumer with the registry. Each evaluate reads the source map,
 * converts every sample and swaps in a new list, while getSamples returns whatever list was last
 * published. Because the field is volatile and the list is replaced rather than edited, a reader
 * sees either the previous or the new set of samples in full.
 */
package com.peldavik.monitoring2;

import com.google.common.collect.Lists;
import com.peldavik.metrics.AbstractMetric;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.EvalConsumer;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring.MetricSample;
import com.peldavik.proto.Metrics;

import java.util.List;
import java.util.Map;

/**
 * A metric that computes its values at regular intervals but provides them to the outside
 * in metrics snapshots.
 */
public class ComputedMetric extends AbstractMetric implements EvalConsumer {

    private final AttributeSelection source;
    private volatile List<Metrics.ValueSample> samples;

    /**
     * Periodically computes values from a value source and publishes them as samples for the
     * given name.
     */
    public ComputedMetric(MetricRegistry metricRegistry,
                          AttributeSelection source,
                          ComputedMetricProvider provider,
                          String name,
                          Metrics.MetricDescription.Unit unit,
                          Metrics.MetricDescription.ValueType valueType,
                          String description) {
        super(provider, name, valueType, unit, description);
        this.source = source;
        this.samples = Lists.newArrayList();
        metricRegistry.addConsumer(this);
    }

    @Override
    public void evaluate() {
        final Map<String, MetricSample> values = source.asMap();
        final List<Metrics.ValueSample> updatedSamples = Lists.newArrayList();
        for (Map.Entry<String, MetricSample> entry : values.entrySet()) {
            final Metrics.ValueSample.Builder sampleBuilder = Metrics.ValueSample.newBuilder();
            // Map keys are not used: each sample's own labels become the qualifiers, in order.
            String[] labels = entry.getValue().getLabels();
            for (String label : labels) {
                sampleBuilder.addQualifier(label);
            }
            sampleBuilder.setTimestampMillis(entry.getValue().getTimestampMillis());
            // The value's runtime type picks which field is set: a Double goes to doubleValue, a
            // String to textValue and a CounterMap to counterMap.
            if (entry.getValue().getValue() instanceof Double) {
                updatedSamples.add(sampleBuilder.setDoubleValue((Double) entry.getValue().getValue()).build());
            } else if (entry.getValue().getValue() instanceof String) {
                updatedSamples.add(sampleBuilder.setTextValue((String) entry.getValue().getValue()).build());
            } else if (entry.getValue().getValue() instanceof Metrics.CounterMap) {
                updatedSamples.add(sampleBuilder.setCounterMap((Metrics.CounterMap) entry.getValue().getValue()).build());
            } else {
                // Any other type fails the assertion when assertions are enabled; otherwise the
                // entry is silently left out.
                assert false : "Unsupported format";
            }
        }
        // replace content
        this.samples = updatedSamples;
    }

    @Override
    public List<Metrics.ValueSample> getSamples() {
        return samples;
    }

    @Override
    protected void clearSamples() {
        // Clears the currently published list in place; the next evaluate replaces it anyway.
        samples.clear();
    }

    @Override
    public String getIdentifier() {
        return "ComputedMetric[" + getName() + "]";
    }

    @Override
    public String getHumanReadableSummary() {
        return getIdentifier();
    }

    @Override
    public String toString() {
        return getIdentifier();
    }

    @Override
    public void appendHtml(StringBuilder sb) {
        // Delegates to the source, so the HTML describes the query rather than the samples.
        source.appendHtml(sb);
    }
}
