/*
 * Feeds a counter's registry streams into a MetricsBuffer under a service label, then checks that
 * an EvalEngine selection exposes each value under a key joined from the selected primary keys. It
 * also checks that a stream source refuses primary keys other than the one it was built with.
 */
package com.peldavik.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableSet;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.MetricRegistry;
import com.peldavik.monitoring.metrics.MetricsBuffer;
import com.peldavik.monitoring2.MetricGauge;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EvalEngineTest {

    @Test
    void countedValuesOfAServiceAreReadBackByPrimaryKeys() {
        Counter2 requests = new Counter2("/test/monitoring/requests", Unit.NO_UNIT, "Requests");
        requests.add("op=read", 3);
        requests.add("op=write", 5);

        MetricsBuffer buffer = new MetricsBuffer();
        // Tags each stream with service-uuid=s1, which the selection below uses as its first key.
        buffer.addStreams("service-uuid=s1", Arrays.asList("service-uuid=s1"),
                MetricRegistry.getInstance().fetchMetrics(ImmutableSet.of("/test/monitoring/requests"), false));
        EvalEngine engine = new EvalEngine(buffer);
        // Gauge keys combine the two selected keys in order, as service-uuid=s1,op=read.
        MetricGauge gauge = new MetricGauge(engine.select("/test/monitoring/requests", "service-uuid", "op"));
        engine.addConsumer(gauge);

        // One synchronous evaluation fills the consumer before the reads.
        engine.evaluateNow();

        assertEquals(3.0, gauge.getValue("service-uuid=s1,op=read"));
        assertEquals(5.0, gauge.getValue("service-uuid=s1,op=write"));
        // A key never fed has no value; getOrDefault then returns the given default.
        assertFalse(gauge.hasValue("service-uuid=s2,op=read"));
        assertEquals(-1.0, gauge.getOrDefault("service-uuid=s2,op=read", -1.0));
    }

    @Test
    void streamOfAMetricRejectsOtherPrimaryKeys() {
        IndexedValueStreamSource stream = new IndexedValueStreamSource(new MetricsBuffer(),
                "/test/monitoring/latency", "service-uuid");
        // The source was built with service-uuid, so validating with device-id throws.
        assertThrows(IllegalStateException.class,
                () -> stream.validateKeys("/test/monitoring/latency", "device-id"));
    }
}
