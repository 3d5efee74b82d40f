/*
 * Turns successive counter readings into per-interval increases, both for a single double value
 * and for a labelled CounterMap. delta works on the scalar and treats a missing previous reading
 * as zero. counterDelta matches current entries to previous ones by label and reports how much
 * each grew. In both methods, a zero tCurrent or a missing current reading gives a zero or empty
 * result.
 */
package com.peldavik.health.values;

import com.google.common.collect.Lists;
import com.peldavik.proto.Metrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CounterDelta implements DeltaFunction {

    @Override
    public Double delta(Double previous, long tPrevious, Double current, long tCurrent) {
        if (current == null || tCurrent == 0) {
            return 0.0;
        }
        final Double delta;
        if (previous == null) {
            delta = current;
        } else {
            // Nothing is clamped here, so a reset counter gives a negative delta: 3.0 after 10.0
            // yields -7.0.
            delta = current - previous;
        }
        return delta;
    }

    @Override
    public Metrics.CounterMap counterDelta(Metrics.CounterMap previous, long tPrevious,
                                           Metrics.CounterMap current, long tCurrent) {
        // Unlike delta, a missing previous map yields an empty CounterMap instead of reporting the
        // current counts as growth.
        if (previous == null || tCurrent == 0 || current == null) {
            return Metrics.CounterMap.newBuilder().build();
        }
        final List<Metrics.CounterMap.Entry> entriesPrevious = previous.getEntryList();
        final List<Metrics.CounterMap.Entry> entriesCurrent = current.getEntryList();
        final List<Metrics.CounterMap.Entry> entries = Lists.newArrayList();
        final Map<Long, Long> indexPrevious = new HashMap<>();
        long sum = 0L;
        if (entriesPrevious != null && !entriesPrevious.isEmpty()) {
            for (Metrics.CounterMap.Entry entry : entriesPrevious) {
                // If a label appears twice in previous, its last count is the one kept.
                indexPrevious.put(entry.getLabel(), entry.getCount());
            }
        }
        if (entriesCurrent != null) {
            for (Metrics.CounterMap.Entry entry : entriesCurrent) {
                // counters that did not grow contribute a delta of 0
                long delta = 0L;
                long countPrevious = indexPrevious.getOrDefault(entry.getLabel(), 0L);
                // Labels absent from previous count from 0. E.g. previous {1:5, 2:7} and current
                // {1:8, 2:4, 3:2} give entries 3, 0 and 2 and a sample sum of 5.
                if (entry.getCount() > countPrevious) {
                    delta = entry.getCount() - countPrevious;
                    sum += delta;
                }
                entries.add(Metrics.CounterMap.Entry.newBuilder()
                        .setLabel(entry.getLabel())
                        .setCount(delta)
                        .build());
            }
        }
        return Metrics.CounterMap.newBuilder()
                .addAllEntryLabelDefinition(current.getEntryLabelDefinitionList()) // keep labels
                .addAllEntry(entries)
                .setSampleCount(current.getSampleCount())
                .setSampleSum(sum)
                .build();
    }
}
