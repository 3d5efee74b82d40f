/*
 * Tests the derived metric values against a stub selection whose samples the test sets directly.
 * Samples hands out its live map, so each asMap call sees the current samples. The tests cover
 * filtering by comparison, keyed joins and merges, arithmetic, a change window over time and label
 * trimming. Each sample is keyed by its label string.
 */
package com.peldavik.health.values;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.Clock;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ComparisonTest {

    /** A selection whose samples the test sets directly. */
    private static class Samples implements AttributeSelection {
        /**
         * A TreeMap keyed by label string, so the key a test puts is the key the derived values
         * report.
         */
        final Map<String, MetricSample> samples = new TreeMap<>();

        void put(String label, double value, long timestampMillis) {
            // Gives each sample a single label equal to its key.
            samples.put(label, MetricSample.createSample(new String[]{label}, value, timestampMillis));
        }

        @Override
        public Map evaluate() {
            return samples;
        }

        @Override
        public String describe() {
            return "Samples";
        }
    }

    @Test
    void conditionHoldsForTheSamplesThatCompareTrue() {
        Samples used = new Samples();
        long now = Clock.currentTimeMillis();
        used.put("device-id=1", 50, now);
        used.put("device-id=2", 95, now);

        // Only device 2's 95 exceeds 90; device 1's 50 does not, so it is left out.
        Comparison full = new Comparison(used, new DoubleConstant2(90), ComparisonOp.GREATER);
        assertEquals(Set.of("device-id=2"), full.asMap().keySet());

        // Neither 50 nor 95 is at most 10, so no key passes.
        Comparison empty = new Comparison(used, new DoubleConstant2(10), ComparisonOp.SMALLER_OR_EQUAL);
        assertTrue(empty.asMap().isEmpty());
    }

    @Test
    void comparisonDropsKeysMissingOnTheRight() {
        Samples left = new Samples();
        Samples right = new Samples();
        left.put("a", 1, 0);
        left.put("b", 1, 0);
        right.put("a", 1, 0);

        // "b" has no sample on the right, so it is dropped, even though it equals what "a" holds.
        assertEquals(Set.of("a"), new Comparison(left, right, ComparisonOp.EQUAL).asMap().keySet());
    }

    @Test
    void compositeConditionJoinsOnTheTagLabel() {
        Samples offline = new Samples();
        Samples dataDevices = new Samples();
        offline.put("device-id=1", 1, 0);
        offline.put("device-id=2", 1, 0);
        dataDevices.put("device-id=2", 1, 0);

        // AND keeps the offline devices that are also data devices, which here is device 2 only.
        assertEquals(Set.of("device-id=2"), new CompositeCondition(offline, dataDevices, "device-id",
                ConditionOperator.AND).asMap().keySet());
        // AND_NOT keeps the offline devices that are not data devices, which here is device 1.
        assertEquals(Set.of("device-id=1"), new CompositeCondition(offline, dataDevices, "device-id",
                ConditionOperator.AND_NOT).asMap().keySet());
    }

    @Test
    void orMergeAddsRightSamplesWithoutTheTagLabel() {
        Samples left = new Samples();
        Samples right = new Samples();
        left.put("db=a", 1, 0);
        right.put("device-id=1", 1, 0);

        // The right sample has no "db" label, yet it is still added next to the left one, giving
        // two keys.
        assertEquals(Set.of("db=a", "device-id=1"), new OrMerge(left, right, "db").asMap().keySet());
    }

    @Test
    void arithmeticReverseMinusGivesAgeAgainstNow() {
        Samples lastSeen = new Samples();
        lastSeen.put("service-uuid=a", 1000, 0);

        // REVERSE_MINUS subtracts the sample from the constant: 1500 - 1000 = 500.
        MetricArithmetic age = new MetricArithmetic(lastSeen, new DoubleConstant2(1500), ArithmeticOp.REVERSE_MINUS);
        assertEquals(500d, age.asMap().get("service-uuid=a").getValue());
    }

    @Test
    void windowReportsChangeBetweenOldestAndNewestSample() {
        Samples counter = new Samples();
        long now = Clock.currentTimeMillis();
        // Built before any sample exists; the window of 600 is fixed at construction.
        ValueDelta delta = new ValueDelta(counter, 600);

        counter.put("x", 100, now - 30_000);
        // With a single sample, the oldest and newest values are the same, so the change is 0.
        assertEquals(0d, delta.asMap().get("x").getValue());
        counter.put("x", 160, now);
        // 160 - 100 = 60 between the sample from 30 seconds ago and the current one.
        assertEquals(60d, delta.asMap().get("x").getValue());

        // A key the parent no longer reports starts a new window.
        counter.samples.clear();
        // With the parent empty, the delta reports no keys at all.
        assertTrue(delta.asMap().isEmpty());
        counter.put("x", 170, now);
        // 170 is the first sample of the new window, so the change is 0, not 170 - 100.
        assertEquals(0d, delta.asMap().get("x").getValue());
    }

    @Test
    void lastWriterWinsTrimsLabelsWithoutChangingTheParentsSamples() {
        Samples clients = new Samples();
        clients.samples.put("svc=quota-client,location=ch", MetricSample.createSample(
                new String[]{"svc=quota-client", "location=ch"}, 1d, 0));

        // Keyed by "svc", the sample comes back under the trimmed key "svc=quota-client".
        MetricSample kept = new LastWriterWins(clients, "svc").asMap().get("svc=quota-client");
        assertArrayEquals(new String[]{"svc=quota-client"}, kept.getLabels());
        // The parent's sample still has both labels, which shows the trimmed copy did not change
        // the original.
        assertArrayEquals(new String[]{"svc=quota-client", "location=ch"},
                clients.samples.get("svc=quota-client,location=ch").getLabels());
    }
}
