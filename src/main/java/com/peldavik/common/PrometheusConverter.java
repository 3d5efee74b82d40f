/*
 * Turns internal metric streams into Prometheus MetricFamily messages. toMetricFamily picks the
 * Prometheus type, builds the family name through toMetricName (idiomatic or legacy, chosen by a
 * config constant), and then for each sample gathers host and qualifier labels into a set ordered
 * by labelOrder before attaching a counter, gauge, string or histogram value. Shared helpers
 * sanitize label names and escape label and string values, and toHistogram turns counter maps into
 * cumulative buckets. The class keeps no mutable state, and the naming constants are read on each
 * call.
 */
package com.peldavik.common;

import com.google.common.collect.Lists;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.metrics.MetricRegistry;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics.CounterMap;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.Metrics.ValueSample;
import com.peldavik.proto.Prometheus;
import com.peldavik.proto.Prometheus.LabelPair;
import com.peldavik.proto.Prometheus.Metric;
import com.peldavik.proto.Prometheus.MetricFamily;
import com.peldavik.proto.Prometheus.MetricType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Utility methods for converting the internal metrics to prometheus metrics.
 *
 */
public final class PrometheusConverter {
    /**
     * Chooses between peldavik_-prefixed names with unit suffixes and the legacy colon-separated
     * names.
     */
    private static final BooleanConstant idiomaticNaming = new BooleanConstant(
            "metrics.prometheus.idiomaticNaming", true);
    /**
     * Only read by toLegacyMetricName: when true, a leading slash becomes an underscore instead of
     * being dropped, so /rpc/x gives _rpc:x rather than rpc:x.
     */
    private static final BooleanConstant oldNaming = new BooleanConstant(
            "metrics.prometheus.oldNaming", false);

    /**
     * CRLF is listed first so that it counts as one line break and becomes a single \n escape, not
     * two.
     */
    private static final Pattern newlinePattern = Pattern.compile("\r\n|\r|\n");
    /**
     * Captures the backslash or quote as group 1 so the replacement can put a backslash in front
     * of it.
     */
    private static final Pattern quoteOrBackslashPattern = Pattern.compile("(\\\\|\")");
    /**
     * Matches anything but letters, digits, underscore and colon; each match becomes one
     * underscore, so rpc.latency-ms gives rpc_latency_ms.
     */
    private static final Pattern invalidMetricNameChars = Pattern.compile("[^a-zA-Z0-9_:]");

    /**
     * Orders each sample's label TreeSet; pairs it ranks as equal are stored once, and the first
     * one added is kept because TreeSet.add does not replace.
     */
    private static final Comparator<LabelPair> labelOrder = new LabelPairComparator();

    private PrometheusConverter() {
        // only static functions
    }

    /**
     * @return the converted metric or null if the metric type could not be converted to Prometheus.
     */
    static MetricFamily toMetricFamily(Metrics.MetricStream metric,
            Metrics.MetricDescription description, String metricHelp,
            List<String> hostLabels) {
        // TIME_SERIES and any unlisted value type have no Prometheus type, so the whole stream is
        // skipped and the caller gets null.
        if (toPrometheusType(description.getValueType()) == null) {
            return null;
        }

        // A null help text becomes empty because protobuf builders reject null strings.
        if (metricHelp == null) {
            metricHelp = "";
        }

        String metricName = toMetricName(metric.getName(), description.getUnit());

        MetricFamily.Builder metricBuilder = MetricFamily.newBuilder()
                .setName(metricName)
                .setHelp(metricHelp)
                .setType(toPrometheusType(description.getValueType()));

        // Each sample becomes one Prometheus Metric that keeps its own timestamp.
        for (ValueSample sample : metric.getSampleList()) {
            Metric.Builder sampleBuilder =
                    Metric.newBuilder().setTimestampMs(sample.getTimestampMillis());
            // A fresh set for each sample keeps labels from carrying over. Host labels go in
            // before qualifiers, so a host label wins on a comparator tie.
            SortedSet<LabelPair> labels = new TreeSet<LabelPair>(labelOrder);
            // Host labels are attached only when the stream is not flagged as fully qualified.
            if (!metric.getIsFullyQualified()) {
                for (String hostLabel : hostLabels) {
                    LabelPair label = toLabelPair(hostLabel);
                    // A host label with an empty name or no value comes back null and is skipped.
                    if (label != null) {
                        labels.add(label);
                    }
                }
            }
            for (String s : sample.getQualifierList()) {
                LabelPair label = toQualifierLabel(s);
                if (label != null) {
                    labels.add(label);
                }
            }
            sampleBuilder.addAllLabel(labels);
            switch (description.getValueType()) {
                case COUNTER_MAP:
                    // If the conversion throws NumberFormatException, only this sample is dropped,
                    // and the family is still returned with its other samples.
                    try {
                        sampleBuilder.setHistogram(toHistogram(sample.getCounterMap()));
                        metricBuilder.addMetric(sampleBuilder);
                    } catch (NumberFormatException exc) {
                        continue; // drop the sample
                    }
                    break;
                case COUNTER:
                    sampleBuilder.setCounter(Prometheus.Counter.newBuilder()
                            .setValue(sample.getDoubleValue()));
                    metricBuilder.addMetric(sampleBuilder);
                    break;
                case GAUGE:
                    sampleBuilder.setGauge(Prometheus.Gauge.newBuilder()
                            .setValue(sample.getDoubleValue()));
                    metricBuilder.addMetric(sampleBuilder);
                    break;
                case STRING:
                    // String values are escaped like label values and wrapped in double quotes, so
                    // a"b is stored as "a\"b".
                    sampleBuilder.setString(Prometheus.StringValue.newBuilder()
                            .setValue(
                                    "\"" + escapeLabelValue(sample.getTextValue()) + "\"").build());
                    metricBuilder.addMetric(sampleBuilder);
            }
        }
        return metricBuilder.build();
    }

    /**
     * Returns null to tell toMetricFamily to skip the stream; a counter map is exported as a
     * histogram.
     */
    private static MetricType toPrometheusType(
            MetricDescription.ValueType valueType) {
        switch (valueType) {
            case TIME_SERIES:
                return null;
            case COUNTER:
                return MetricType.COUNTER;
            case GAUGE:
                return MetricType.GAUGE;
            case COUNTER_MAP:
                return MetricType.HISTOGRAM;
            case STRING:
                return MetricType.STRING;
        }
        return null;
    }

    private static LabelPair toLabelPair(String hostLabel) {
        // Traced through split: host=a gives host/a, and a=b=c keeps only b. Both host and host=
        // give null, because split drops trailing empty strings and leaves no value. =a gives null
        // because the name is empty.
        String[] labelSplit = hostLabel.split("=");
        LabelPair.Builder labelBuilder = LabelPair.newBuilder();
        if (labelSplit.length > 0 && !labelSplit[0].isEmpty()) {
            labelBuilder.setName(sanitizeLabelName(labelSplit[0]));
            if (labelSplit.length > 1) {
                labelBuilder.setValue(escapeLabelValue(labelSplit[1]));
            } else {
                return null;
            }
            return labelBuilder.build();
        }
        return null;
    }

    private static String toMetricName(String mappedMetricName, Metrics.MetricDescription.Unit unit) {
        // The constant is read on every call, so a changed setting applies to the next conversion.
        if (idiomaticNaming.get()) {
            return toIdiomaticMetricName(mappedMetricName, unit);
        } else {
            return toLegacyMetricName(mappedMetricName);
        }
    }

    private static String sanitizeLabelName(String name) {
        // Only hyphens are replaced, so data-center becomes data_center, and all other characters
        // pass through unchanged.
        return name.replace("-", "_");
    }

    /**
     * Escapes backslash and quote characters with a backslash and replaces line breaks by \n.
     */
    private static String escapeLabelValue(String labeltext) {
        // Backslashes are doubled before line breaks are replaced, so the backslash written for \n
        // is not doubled again.
        String escaped = quoteOrBackslashPattern.matcher(labeltext).replaceAll("\\\\$1");
        return newlinePattern.matcher(escaped).replaceAll("\\\\n");
    }

    /**
     * Splits a qualifier string into the prefix and suffix of an "=" and generates a well formed label
     * from it. If there is no "=" the label Prometheus.LabelPair.name will be set to key.
     */
    static LabelPair toQualifierLabel(String label) {
        // Unlike toLabelPair, a qualifier without a value is kept, so ssd or ssd= becomes key=ssd.
        // An empty qualifier, or one starting with =, returns null, and a=b=c keeps a=b.
        String[] labelSplit = label.split("=");
        LabelPair.Builder labelBuilder = LabelPair.newBuilder();
        if (labelSplit.length > 0 && !labelSplit[0].isEmpty()) {
            labelBuilder.setName(sanitizeLabelName(labelSplit[0]));
            if (labelSplit.length > 1) {
                labelBuilder.setValue(escapeLabelValue(labelSplit[1]));
            } else {
                labelBuilder.setValue(escapeLabelValue(labelSplit[0]));
                // The name is overwritten only after the value was taken from the same text, so
                // the bare qualifier becomes the value.
                labelBuilder.setName("key");
            }
        } else {
            return null;
        }
        return labelBuilder.build();
    }

    /**
     * Converts an internal metric name to a legacy Prometheus metric name. Slashes become colons and
     * other characters not allowed in Prometheus metric names are replaced by underscores.
     */
    static String toLegacyMetricName(String mappedMetricName) {
        String metricName = mappedMetricName;
        if (metricName.startsWith("/")) {
            if (oldNaming.get()) {
                metricName = "_" + metricName.substring(1);
            } else {
                metricName = metricName.substring(1);
            }
        }
        // Slashes become colons before invalid characters are replaced, because colon is allowed;
        // /rpc/latency-ms becomes rpc:latency_ms.
        metricName = metricName.replace("/", ":");
        metricName = invalidMetricNameChars.matcher(metricName).replaceAll("_");
        // This is checked only when Java assertions are enabled; otherwise the name is returned as
        // built.
        assert MetricRegistry.isValidMetricName(metricName) : "Invalid metric name after conversion: "
                + metricName + " was " + mappedMetricName;
        return metricName;
    }

    /**
     * Each entry's label acts as the lower edge of its range, and its count is added into the
     * bucket bounded by the next higher label. Labels 10, 20 and 30 with counts 3, 5 and 2 give
     * buckets 20:3, 30:8 and +Inf:10. An empty map yields no buckets, only the sample count and
     * sum.
     */
    static Prometheus.Histogram.Builder toHistogram(CounterMap counterMap)
            throws NumberFormatException {
        List<HistogramBucket> buckets = new ArrayList<>();

        for (CounterMap.Entry entry : counterMap.getEntryList()) {
            // The HistogramBucket constructor asserts a non-negative label when assertions are
            // enabled.
            buckets.add(new HistogramBucket(entry.getLabel(), entry.getCount()));
        }

        // Sort the temporary list of buckets so all lower values
        // can be added to the current upper bound.
        buckets.sort(BucketComparator.BY_UPPER_BOUND);

        long cumulativeCount = 0;
        List<Prometheus.Bucket> prometheusBuckets = Lists.newArrayList();
        // The loop stops one entry early because each bucket takes its upper bound from the next
        // entry; with zero or one entry it does not run.
        for (int i = 0; i < buckets.size() - 1; ++i) {
            HistogramBucket bucket = buckets.get(i);
            cumulativeCount += bucket.cumulativeCount;
            bucket.cumulativeCount = cumulativeCount;
            prometheusBuckets.add(Prometheus.Bucket.newBuilder()
                    .setUpperBound(buckets.get(i + 1).upperBound)
                    .setCumulativeCount(cumulativeCount)
                    .build());
        }
        // This needs the guard because an empty list has no last entry to read; the +Inf bucket
        // adds the last entry's count to the running total.
        if (!buckets.isEmpty()) {
            // final bucket has the largest upperbound and has to enclose every other value.
            prometheusBuckets.add(Prometheus.Bucket.newBuilder()
                    .setUpperBound(Double.POSITIVE_INFINITY)
                    .setCumulativeCount(cumulativeCount +
                            buckets.get(buckets.size() - 1).cumulativeCount)
                    .build());
        }
        Prometheus.Histogram.Builder builder = Prometheus.Histogram.newBuilder();
        // Count and sum come from the map itself, not from the buckets.
        builder.setSampleCount(counterMap.getSampleCount());
        builder.setSampleSum(counterMap.getSampleSum());
        builder.addAllBucket(prometheusBuckets);
        return builder;
    }

    static String toIdiomaticMetricName(String mappedMetricName,
            Metrics.MetricDescription.Unit unit) {
        String metricName = mappedMetricName;
        if (metricName.startsWith("/")) {
            metricName = metricName.substring(1);
        }
        // Example: /rpc/latency with MILLISECONDS becomes peldavik_rpc_latency_millis.
        metricName = "peldavik_" + metricName.replace("/", "_");

        // This runs after the prefix and the slash replacement, so only characters that were
        // already invalid turn into underscores.
        metricName = invalidMetricNameChars.matcher(metricName).replaceAll("_");

        // Units not listed here, such as NO_UNIT, leave suffix null and add nothing.
        String suffix = null;
        switch (unit) {
            case NANOSECONDS:
                suffix = "_nanos";
                break;
            case MILLISECONDS:
                suffix = "_millis";
                break;
            case MICROSECONDS:
                suffix = "_micros";
                break;
            case SECONDS:
                suffix = "_seconds";
                break;
            case BYTES:
                suffix = "_bytes";
                break;
        }
        // An existing suffix is not doubled: /io/read_bytes with BYTES stays
        // peldavik_io_read_bytes.
        if (suffix != null && !metricName.endsWith(suffix)) {
            metricName += suffix;
        }
        assert MetricRegistry.isValidMetricName(metricName) : "Invalid metric name after conversion: "
                + metricName + " was " + mappedMetricName;
        return metricName;
    }
}
