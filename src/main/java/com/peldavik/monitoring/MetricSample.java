/*
 * Holds the current value of one labelled series in a metric stream, with its labels, the sample's
 * timestamp and the BufferEntry it last came from. mergeSample folds a newly received protobuf
 * sample into an existing one. Plain values are replaced, while counters accumulate so that a
 * counter reset does not lower the reported total. mergeLabels and sameLabelKey combine stream and
 * sample qualifiers of the form key=value, and the label helpers trim or search a sample's labels
 * by key prefix.
 */
package com.peldavik.monitoring;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.peldavik.foundation.Clock;
import com.peldavik.monitoring.metrics.BufferEntry;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MetricSample implements Cloneable {

    private static final Counter3 DISCARDED_FUTURE_SAMPLE = new Counter3("/monitoring/discarded_future_sample",
            Metrics.MetricDescription.Unit.NO_UNIT, "Discarded samples because they are too far in the future");

    // Keep reference to the entry the value was merged from for GC invalidation
    private BufferEntry series;

    /**
     * Timestamp of the buffer entry the value was last taken from, separate from timestampMillis,
     * which is the sample's own time.
     */
    private long lastUpdateMs;
    private String[] labels;
    private Object value;
    /**
     * Sum of the counter values seen just before each reset; null until the first reset and
     * cleared again by set.
     */
    private Double counterDelta;
    private long timestampMillis;

    /**
     * Both factories leave series null; createWithSeries differs only by recording the given
     * timestamp as lastUpdateMs instead of 0.
     */
    public static MetricSample createSample(String[] labels, Object value, long timestampMillis) {
        return new MetricSample(null, 0, labels, value, timestampMillis);
    }

    public static MetricSample createWithSeries(long advertisedWithStreamTimestampMs, String[] labels, Object value, long timestampMillis) {
        return new MetricSample(null, advertisedWithStreamTimestampMs, labels, value, timestampMillis);
    }

    private MetricSample(BufferEntry series, long advertisedWithStreamTimestampMs, String[] labels, Object value, long timestampMillis) {
        this.series = series;
        this.lastUpdateMs = advertisedWithStreamTimestampMs;
        this.labels = labels;
        this.timestampMillis = timestampMillis;
        this.value = value;
        this.counterDelta = null;
    }

    /**
     * Returns the existing sample if it is not older than the new one,
     * or null if the new sample lies too far in the future.
     */
    public static MetricSample mergeSample(BufferEntry advertisedInStream,
                                           Metrics.ValueSample valueSample,
                                           String[] labels,
                                           MetricSample existingSample,
                                           long futureLimitMs) {
        Object value = null;
        if (valueSample.hasDoubleValue()) {
            value = valueSample.getDoubleValue();
        } else if (valueSample.hasTextValue()) {
            value = valueSample.getTextValue();
        } else if (valueSample.hasCounterMap()) {
            value = valueSample.getCounterMap();
        }

        long advertisedTs = advertisedInStream.timestamp;

        if (existingSample == null) {
            return new MetricSample(advertisedInStream, advertisedTs, labels, value, valueSample.getTimestampMillis());
        } else {
            if (existingSample.getTimestampMillis() < valueSample.getTimestampMillis()) {
                // A rejected future sample still repoints series to the current entry, so the
                // stored sample is not pruned as orphaned while its entry is still buffered.
                if (valueSample.getTimestampMillis() > futureLimitMs) {
                    DISCARDED_FUTURE_SAMPLE.increment();
                    existingSample.series = advertisedInStream;
                    return null;
                }
                // Counters accumulate so that resets are tracked; every other value type simply
                // replaces the stored value.
                if (advertisedInStream.valueType == Metrics.MetricDescription.ValueType.COUNTER) {
                    existingSample.accumulate(valueSample.getTimestampMillis(), labels, value);
                } else {
                    existingSample.set(valueSample.getTimestampMillis(), labels, value);
                }
                existingSample.lastUpdateMs = advertisedTs;
                existingSample.series = advertisedInStream;
                return existingSample;
            } else {
                // An equal or older timestamp leaves the value alone and only moves series to the
                // current entry.
                existingSample.series = advertisedInStream;
                return existingSample;
            }
        }
    }

    /**
     * Stream qualifiers are dropped when a sample qualifier has the same key, then the non-empty
     * sample qualifiers are appended: stream [host=a, dc=x] with sample [host=b] gives [dc=x,
     * host=b].
     */
    static String[] mergeLabels(Iterable streamQualifiers, Collection sampleQualifiers) {
        List res = Lists.newArrayList();
        if (streamQualifiers != null) {
            for (String label : (Iterable<String>) streamQualifiers) {
                boolean found = false;
                for (String sample : (Collection<String>) sampleQualifiers) {
                    if (sameLabelKey(label, sample)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    res.add(label);
                }
            }
        }

        // Add sampleQualifiers
        for (String label : (Collection<String>) sampleQualifiers) {
            if (!label.isEmpty()) {
                res.add(label);
            }
        }
        return (String[]) res.toArray(EMPTY_LABELS);
    }

    /**
     * Compares up to the shorter length, and the first differing character counts as the same key
     * only if the character before it is '='. "host=a" vs "host=b" differ at index 5, after '=',
     * and match. "host=a" vs "hostname=a" differ at index 4, after 't', and do not. A prefix such
     * as "host" vs "host=a" matches, and an empty label matches nothing.
     */
    static boolean sameLabelKey(String l1, String l2) {
        final int l = Math.min(l1.length(), l2.length());

        if (l == 0) {
            return false;
        }

        for (int i = 0; i < l; i++) {
            if (l1.charAt(i) != l2.charAt(i)) {
                if (i > 0 && l1.charAt(i - 1) == '=') {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    public MetricSample copy() {
        // The copy gets the value with any counter delta already added, no delta of its own,
        // lastUpdateMs 0, and the same labels array reference.
        return new MetricSample(series, 0, getLabels(), getValue(), getTimestampMillis());
    }

    public Object getValue() {
        // For counters the reported value is the latest raw value plus the accumulated delta.
        if (counterDelta == null || value == null) {
            return value;
        } else {
            assert value instanceof Double;
            assert counterDelta instanceof Double;
            return addToValue(value, counterDelta);
        }
    }

    private Object addToValue(Object current, Double add) {
        if (current instanceof Double) {
            return addDoubles((Double) current, add);
        }
        throw new UnsupportedOperationException("Unsupported value type: " + current);
    }

    private static Double addDoubles(Double current, Double add) {
        return current + add;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public long getAgeSeconds() {
        return (Clock.currentTimeMillis() - timestampMillis) / 1000L;
    }

    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    private static final String[] EMPTY_LABELS = new String[0];
    /**
     * Removes every label starting with labelKey. The array holds only the labels that are kept.
     */
    public void removeLabelPrefix(String labelKey) {
        assert !labelKey.isEmpty();

        if (labels.length == 0) {
            return;
        }

        // Example: [host=a, disk=sda] with "host" becomes [disk=sda]. When nothing matches, idx
        // reaches labels.length, but writes stop at the last slot of ll and labels stays untouched
        // because modified is false.
        String[] ll = new String[labels.length - 1];
        boolean modified = false;
        int idx = 0;
        for (String label : getLabels()) {
            if (!label.startsWith(labelKey)) {
                // loop always but write only up to the expected size
                if (idx < ll.length) {
                    ll[idx] = label;
                }
                idx += 1;
            } else {
                modified = true;
            }
        }
        if (modified) {
            labels = Arrays.copyOf(ll, idx);
        }
    }

    /**
     * Keeps only the first label starting with labelKey, since ll has room for one: [host=a,
     * disk=sda] with "disk" becomes [disk=sda]. An empty key or no match leaves no labels.
     */
    public void keepLabelPrefix(String labelKey) {
        if (labels.length == 0) {
            return;
        }

        String[] ll = new String[1];
        int idx = 0;
        boolean found = false;
        for (String label : getLabels()) {
            if (label.startsWith(labelKey) && !labelKey.isEmpty()) {
                if (idx < ll.length) {
                    ll[idx] = label;
                }
                idx += 1;
                found = true;
            }
        }

        if (found) {
            labels = ll;
        } else {
            labels = EMPTY_LABELS;
        }
    }

    public String findLabelWithPrefix(String labelKey) {
        if (labelKey.isEmpty()) {
            // special case, empty key
            return "";
        }

        for (String label : getLabels()) {
            if (label.startsWith(labelKey)) {
                return label;
            }
        }

        return null;
    }

    public String findLabelKey(String labelKey) {
        // Splits the found label at '=', so "host=a" gives "host" and an empty key gives "". A
        // label with the prefix must exist, because the result is dereferenced without a null
        // check.
        return findLabelWithPrefix(labelKey).split("=")[0];
    }

    public void set(long timestampMillis, String[] labels, Object value) {
        this.timestampMillis = timestampMillis;
        this.labels = labels;
        this.value = value;
        this.counterDelta = null;
    }

    /**
     * Example: a counter at 10 that receives 3 is treated as reset, so the delta becomes 10 and
     * getValue gives 13. A later 5 gives 15, and a further drop to 2 adds 5, making the delta 15
     * and the value 17.
     */
    public void accumulate(long timestampMillis, String[] labels, Object value) {
        this.timestampMillis = timestampMillis;
        this.labels = labels;
        if (value instanceof Double) {
            assert this.value instanceof Double;
            assert counterDelta == null || counterDelta instanceof Double;
            if ((Double) value < (Double) this.value) {
                // Accumulate diff
                counterDelta = counterDelta == null ?  (Double) this.value : counterDelta + (Double) this.value;
            }
        }
        this.value = value;
    }

    @Override
    public String toString() {
        // Produces, for example, "13.0(10.0) -5sec [host=a]": the value with the delta applied,
        // the delta, the age and the labels.
        return getValue() +
                (counterDelta == null ? "" : "(" + counterDelta.toString() + ")") +
                " -" + getAgeSeconds() + "sec [" + Joiner.on(",").join(getLabels()) + "]";
    }

    /*package*/ BufferEntry getSeries() {
        return series;
    }

    public long getLastUpdateMs() {
        return lastUpdateMs;
    }

    @Override
    public Object clone() {
        return this.copy();
    }
}
