/*
 * Keeps the latest sample for each distinct combination of primary-key labels of one metric, fed
 * from the MetricsBuffer entries registered under that metric name. expireSamples is called once
 * per round by EvalEngine. It merges samples from entries updated since the previous round into
 * latestData, then drops samples that are too old or whose buffer entry is gone. The map is keyed
 * by the matching labels joined with commas, and the TreeMap keeps those keys sorted.
 */
package com.peldavik.monitoring;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.BufferEntry;
import com.peldavik.monitoring.metrics.MetricsBuffer;
import com.peldavik.proto.Metrics;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class IndexedValueStreamSource implements ValueStream {

    private static final TimeConstant GC_SAMPLES_AFTER = new TimeConstant("monitoring.gcMetricSamplesAfter", 60, TimeUnit.MINUTES);
    /**
     * Added to now to form the future limit: with the 10-minute default, a sample stamped more
     * than 10 minutes ahead of the clock is rejected by MetricSample.mergeSample.
     */
    private static final TimeConstant IGNORE_SAMPLES_EARLIER_THAN = new TimeConstant("monitoring.ignoreSamplesEarlierThan", 10, TimeUnit.MINUTES);

    private final MetricsBuffer registry;
    private final String metricName;
    private final String[] primaryKeys;

    private final Map latestData;

    public IndexedValueStreamSource(MetricsBuffer registry, String metricName, String... primaryKeys) {
        this.registry = registry;
        this.metricName = metricName;
        this.primaryKeys = primaryKeys;
        this.latestData = new TreeMap<>();
    }

    @Override
    public String getMetricName() {
        return metricName;
    }

    @Override
    public Map getLatestData() {
        return latestData;
    }

    @Override
    public void expireSamples(long lastUpdateMs) {
        long nowMs = Clock.currentTimeMillis();
        long futureLimitMs = nowMs + IGNORE_SAMPLES_EARLIER_THAN.getInMs();
        long expireTs = nowMs - GC_SAMPLES_AFTER.getInMs();

        // Merge samples of buffer entries updated since the last round, then remove old samples.
        Set metrics = registry.entriesFor(metricName);
        for (BufferEntry buffer : (Set<BufferEntry>) metrics) {
            assert buffer.getMetricName().equals(metricName);
            // Entries not updated since the previous round's start are skipped. On the first round
            // lastUpdateMs is 0, so every entry is read.
            if (buffer.timestamp < lastUpdateMs) {
                continue;
            }
            Iterable dsQualifiers = buffer.qualifiers;

            for (Metrics.ValueSample sample : buffer.stream.getSampleList()) {
                String[] labels = MetricSample.mergeLabels(dsQualifiers, sample.getQualifierList());
                String key = joinMatchingKeys(labels);

                // No primary keys, or none found among the labels, leaves the key empty.
                if (key.isEmpty()) {
                    // Do not eval this metric!
                    if (Logging.isDebug()) {
                        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Skipping as qualifier %s was not found in %s",
                                Joiner.on(",").join(primaryKeys), buffer.qualifier);
                    }
                    continue;
                }

                MetricSample previous = (MetricSample) latestData.get(key);

                MetricSample actual = MetricSample.mergeSample(buffer, sample, labels, previous, futureLimitMs);
                // mergeSample updates an existing sample in place and returns it, so only a
                // brand-new sample needs to be put into the map. Null means the sample was
                // rejected as too far in the future.
                if (previous == actual || actual == null) {
                    // No changes or did not accept
                } else {
                    assert previous == null;
                    latestData.put(key, actual);
                }
            }
        }

        Iterator iter = latestData.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            // With the 60-minute default, a sample stamped over an hour ago is removed. A sample
            // is also removed once its buffer entry is missing from the set fetched at the start
            // of this call.
            if (((MetricSample) entry.getValue()).getTimestampMillis() < expireTs) {
                iter.remove();
            } else if (!metrics.contains(((MetricSample) entry.getValue()).getSeries())) {
                // The buffer entry is no longer in the MetricsBuffer
                iter.remove();
            }
        }
    }

    /**
     * Labels are scanned in their own order, not the keys' order, and each label that starts with
     * a key is appended: labels [host=a, disk=sda, dc=x] with keys [disk, host] give
     * "host=a,disk=sda". Empty keys never match.
     */
    String joinMatchingKeys(String[] labels) {
        String res = "";
        for (String label : labels) {
            for (String key : primaryKeys) {
                if (key.isEmpty() || !label.startsWith(key)) {
                    continue;
                }
                res = res.isEmpty() ? label : String.join(",", res, label);
            }
        }
        return res;
    }

    @Override
    public void describe(StringBuilder sb) {
        Escaper html = HtmlEscapers.htmlEscaper();

        sb.append("<strong>IndexedValueStreamSource</strong>[" +
                html.escape(metricName) + ";" +
                Joiner.on(",").join(Arrays.stream(primaryKeys).map(html.asFunction()).iterator()) + "]");
        MetricFormatter.appendSamples(latestData, sb);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("latestData", latestData)
                .add("metricName", metricName)
                .add("primaryKeys", primaryKeys)
                .toString();
    }

    @Override
    public String getTypeName() {
        return "ValueStreamSource";
    }

    @Override
    public void validateKeys(String metricName, String ... keys) {
        Preconditions.checkState(this.metricName.equals(metricName));
        // Order is ignored: each given key only has to appear somewhere among the stored keys, and
        // the name and key count must equal the stored ones. Any mismatch throws
        // IllegalStateException.
        Preconditions.checkState(primaryKeys.length == keys.length);

        for (String key : keys) {
            boolean found = false;
            for (String existing: primaryKeys) {
                if (key.equals(existing)) {
                    found = true;
                    break;
                }
            }
            Preconditions.checkState(found,
                    "Primary keys don't match. Expected %s, found %s", Arrays.toString(keys), Arrays.toString(primaryKeys));
        }
    }
}
