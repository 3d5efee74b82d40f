package com.peldavik.monitoring2;

import com.peldavik.foundation.Clock;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.EvalConsumer;
import com.peldavik.monitoring.MetricSample;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps a snapshot of the latest values of an attribute selection, keyed by label.
 * The snapshot is read -- usually asynchronously (e.g. from another thread) by the outside,
 * the values are not cleared on read so that they can be read again. Entries that were not
 * updated within the retention time are pruned.
 */
public class LatestValueWithBuffer implements EvalConsumer {

    private final AttributeSelection source;
    private final long retentionMs;
    /**
     * Only touched in refresh, which is assumed to run on one thread.
     */
    private long lastPruneMs;
    /**
     * Replaced whole on each refresh so asynchronous readers see a consistent map.
     */
    private volatile Map<String, MetricSample> snapshot;

    /**
     *
     * @param source The source to read the latest values from.
     * @param retentionMs How long an entry is kept without being updated.
     */
    public LatestValueWithBuffer(AttributeSelection source, long retentionMs) {
        this.source = source;
        this.snapshot = Collections.emptyMap();
        this.retentionMs = retentionMs;
        this.lastPruneMs = Clock.currentTimeMillis();
    }

    public Object getValue(String label, Object defaultValue) {
        final Object value =  snapshot.get(label);
        // A missing label or a stored null sample both give the default value.
        return value == null ? defaultValue : ((MetricSample) value).getValue();
    }

    @Override
    public void evaluate() {
        // local copy so we can remove things
        long now = Clock.currentTimeMillis();
        Map<String, MetricSample> values = source.asMap();
        HashMap<String, MetricSample> snapshot = new HashMap<>(this.snapshot);
        for (Map.Entry<String, MetricSample> e : values.entrySet()) {
            MetricSample sample = e.getValue();
            if (sample == null || now - sample.getLastUpdateMs() <= retentionMs) {
                snapshot.put(e.getKey(), sample);
            }
        }
        // Pruning runs at most every half retention; e.g. retention 60000 ms scans when over 30000
        // ms passed, so an entry may stay up to 1.5 retentions.
        if (now - lastPruneMs > retentionMs / 2L) {
            lastPruneMs = now; // every half retention time, search the map for entries to delete
            Iterator<Map.Entry<String, MetricSample>> it = snapshot.entrySet().iterator();
            while (it.hasNext()) {
                long timestampMs = it.next().getValue().getLastUpdateMs();
                if (now - timestampMs > retentionMs) {
                    // retention expired
                    it.remove();
                }
            }
        }
        // Published only after pruning so readers never see expired entries being removed.
        this.snapshot = snapshot;
    }

    @Override
    public void appendHtml(StringBuilder stringBuilder) {
        source.appendHtml(stringBuilder);
    }

    @Override
    public String getIdentifier() {
        return "LatestValueWithBuffer";
    }

    @Override
    public String getHumanReadableSummary() {
        return "LatestValueQuery on " + source.getSummary();
    }

    @Override
    public String toString() {
        return getIdentifier();
    }
}
