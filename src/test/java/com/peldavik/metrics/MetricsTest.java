/*
 * Exercises the metric types: labelled counters, a metric holding per-label Counter objects,
 * bucketed histograms, latency timers, a per-label text metric, and the registry with its reader.
 * Each test reads values back through getters and getSamples. A sample with no qualifiers is the
 * unlabelled value; each label yields its own qualified sample. Metrics become visible in the
 * process-wide MetricRegistry once constructed, which the reader test relies on, so every test
 * uses its own /test name.
 */
package com.peldavik.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.peldavik.proto.Metrics.CounterMap;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.Metrics.MetricStream;
import com.peldavik.proto.Metrics.ValueSample;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetricsTest {

    @Test
    void countsPerLabelAndReportsEachLabelAsQualifiedSample() {
        Counter2 counter = new Counter2("/test/requests", Unit.NO_UNIT, "Requests");
        counter.increment();
        counter.add("volume=a", 2);
        counter.incrementLabeled("volume=a", 3);
        counter.add(4.5);

        // The unlabelled total is 1 + 4.5 = 5.5; the labelled adds 2 + 3 = 5 are kept apart under
        // volume=a.
        assertEquals(5.5, counter.get(), 0.0);
        assertEquals(5.0, counter.get("volume=a"), 0.0);
        List<ValueSample> samples = counter.getSamples();
        // One unlabelled sample plus one per label. The loop does not rely on their order.
        assertEquals(2, samples.size());
        for (ValueSample sample : samples) {
            if (sample.getQualifierCount() == 0) {
                assertEquals(5.5, sample.getDoubleValue(), 0.0);
            } else {
                assertEquals(Arrays.asList("volume=a"), sample.getQualifierList());
                assertEquals(5.0, sample.getDoubleValue(), 0.0);
            }
        }

        // Removing the label leaves only the unlabelled sample.
        counter.removeLabels("volume=a");
        assertEquals(1, counter.getSamples().size());
    }

    @Test
    void clearedMetricLabelIsNotReportedUntilUpdatedAgain() {
        CounterMetric metric = new CounterMetric("/test/io_errors", Unit.NO_UNIT, "IO errors");
        // The comma-separated label string becomes two qualifiers, as the later getQualifierList
        // check shows.
        Counter deviceErrors = metric.counter("device-id=1,db=x");
        deviceErrors.increment();
        deviceErrors.increment();
        // set(7) gives the metric its own unlabelled value, hence two samples next to the labelled
        // count of 2.
        metric.set(7);

        // get takes the labels as separate arguments and finds the counter created from the joined
        // string.
        assertEquals(2, metric.get("device-id=1", "db=x"));
        assertEquals(2, metric.getSamples().size());

        // clear drops every sample, labelled and unlabelled.
        metric.clear();
        assertTrue(metric.getSamples().isEmpty());

        // The Counter obtained before clear still reports afterwards, counting from zero again:
        // one increment gives 1.0, not 3.
        deviceErrors.increment();
        List<ValueSample> samples = metric.getSamples();
        assertEquals(1, samples.size());
        assertEquals(Arrays.asList("device-id=1", "db=x"), samples.get(0).getQualifierList());
        assertEquals(1.0, samples.get(0).getDoubleValue(), 0.0);
    }

    @Test
    void histogramCountsValuesInTheBucketOfTheirLowerBound() {
        // Bounds 10, 100 and 1000 become the labels of the buckets in getEntryLabelDefinitionList.
        Histogram histogram = new Histogram("/test/sizes", "Sizes", new long[] {10, 100, 1000},
                Unit.BYTES);
        // below the first bound -> first bucket; equal to a bound -> that bound's bucket; above the
        // last bound -> last bucket
        histogram.record(3);
        // Traced: 3, 10 and 99 fall in bucket 10 (count 3), 100 in bucket 100, and 5000 in bucket
        // 1000. That gives counts 3, 1 and 1.
        histogram.record(10);
        histogram.record(99);
        histogram.record(100);
        histogram.record(5000);
        // The labelled value goes only into its own sample, so the unlabelled sample counts 5
        // values with sum 5212.
        histogram.record(50, "op=read");

        List<ValueSample> samples = histogram.getSamples();
        assertEquals(2, samples.size());
        // Picks the unlabelled sample without assuming sample order.
        ValueSample unqualified = samples.get(0).getQualifierCount() == 0 ? samples.get(0) : samples.get(1);
        CounterMap counts = unqualified.getCounterMap();
        assertEquals(Arrays.asList(10L, 100L, 1000L), counts.getEntryLabelDefinitionList());
        assertEquals(3, counts.getEntry(0).getCount());
        assertEquals(1, counts.getEntry(1).getCount());
        assertEquals(1, counts.getEntry(2).getCount());
        assertEquals(1000L, counts.getEntry(2).getLabel());
        assertEquals(5, counts.getSampleCount());
        assertEquals(3 + 10 + 99 + 100 + 5000, counts.getSampleSum());
    }

    @Test
    void latencyTimerRecordsIntoItsLabelsHistogram() {
        // Bounds 0 and 1000000 micros; a stop under 1000000 micros lands in the first bucket.
        LatencyMetric latency = new LatencyMetric("/test/latency", "Latency", new long[] {0, 1000000});
        HistogramTimer timer = latency.instanceFor("op=write").start();
        // stop returns the elapsed time in microseconds and records it into the op=write
        // histogram.
        long micros = timer.stop();

        assertTrue(micros >= 0 && micros < 1000000);
        List<ValueSample> samples = latency.getSamples();
        assertEquals(1, samples.size());
        assertEquals(Arrays.asList("op=write"), samples.get(0).getQualifierList());
        assertEquals(1, samples.get(0).getCounterMap().getEntry(0).getCount());
    }

    @Test
    void registryReadsRegisteredMetricsBack() {
        Gauge3 gauge = new Gauge3("/test/queue_length", Unit.NO_UNIT, "Queue length");
        MetricReader reader = new MetricReader("/test/queue_length");
        reader.refresh();
        // Before the gauge is set, and for a name never created, the reader reports -1.
        assertEquals(-1.0, reader.getValue(), 0.0);

        gauge.set(42);
        reader.refresh();
        assertEquals(42.0, reader.getValue(), 0.0);

        MetricReader unknown = new MetricReader("/test/unknown");
        unknown.refresh();
        assertEquals(-1.0, unknown.getValue(), 0.0);

        MetricRegistry registry = MetricRegistry.getInstance();
        assertTrue(MetricSystem.getInstance().getPools().contains(registry));
        // fetchMetrics returns an untyped result, cast here to the stream list.
        List<MetricStream> streams = (List<MetricStream>) registry.fetchMetrics(
                ImmutableSet.of("/test/queue_length"), false);
        assertEquals(1, streams.size());
        assertEquals(42.0, streams.get(0).getSample(0).getDoubleValue(), 0.0);
        assertEquals("Queue length", registry.getHelpTexts().get("/test/queue_length"));
        assertNull(registry.getMetric("/test/unknown"));
    }

    @Test
    void textMetricKeepsTheLatestTextPerLabel() {
        ErrorEvent status = new ErrorEvent("/test/device_status", "Device status");
        status.set("device-id=1", "ONLINE");
        // record stores the number's decimal text, replacing ONLINE for that label.
        status.record("device-id=1", 503L);
        status.set("device-id=2", "OFFLINE");
        assertEquals("503", status.getValue("device-id=1"));

        // remove drops one label; clear drops all, after which getValue returns null.
        status.remove("device-id=2");
        assertEquals(1, status.getSamples().size());
        status.clear();
        assertTrue(status.getSamples().isEmpty());
        assertNull(status.getValue("device-id=1"));
    }
}
