/*
 * Counts latency samples in microseconds into buckets whose edges come from a caller-supplied
 * bound array. It also tracks the largest sample, for building a network test result. record()
 * fills the counts, and buildHistogram() turns them into result buckets, each keyed by its upper
 * bound.
 */
package com.peldavik.common.nettest;

import com.google.common.collect.Lists;
import com.peldavik.proto.NETWORKTESTMGMT;

import java.util.Collection;
import java.util.List;

class LatencyHistogram {
    LatencyHistogram(long[] bounds) {
        this.bounds = bounds;
        // There is one count per bound. counts[i] holds samples in [bounds[i], bounds[i+1]), and
        // the last count holds samples at or above the last bound. The array must be non-empty, or
        // record() indexes counts[-1].
        this.counts = new long[bounds.length];
        for (int i = 0; i < this.counts.length; i++) {
            this.counts[i] = 0;
        }
    }

    /** Sets the resolution until which latency measurements are reported. */
    private final long[] bounds;
    private final long[] counts;
    /** The maximum latency of the test. */
    private long maxLatencyMicros;


    /**
     * @param latencyMicros latency in microseconds.
     */
    void record(long latencyMicros) {
        // The maximum starts at 0, so with no samples, or only negative ones, it reports 0.
        maxLatencyMicros = Math.max(maxLatencyMicros, latencyMicros);
        // Not performance critical, add values to
        // bounders in a naive way.
        for (int i = 0; i < bounds.length - 1; i++) {
            // Example with bounds {0, 1, 5, 10}: a sample of 5 fails 5 < 1 and 5 < 5, then passes
            // 5 < 10, so counts[2] grows. A sample of 12 passes no test and lands in counts[3].
            if (latencyMicros < bounds[i+1]) {
                counts[i]++;
                return;
            }
        }
        counts[bounds.length - 1]++;
    }

    Collection<NETWORKTESTMGMT.ConnectionTestJobResult.HistogramBucket>
    buildHistogram() {
        List<NETWORKTESTMGMT.ConnectionTestJobResult.HistogramBucket>
                buckets = Lists.newArrayList();
        // Emits one bucket for each adjacent pair of bounds, pairing bounds[i+1] with counts[i].
        // For n bounds that gives n - 1 buckets.
        for (int i = 0; i < bounds.length - 1; i++) {
            buckets.add(NETWORKTESTMGMT.ConnectionTestJobResult.HistogramBucket.
                    newBuilder()
                    .setUpperBoundMicros(bounds[i + 1])
                    .setCount(counts[i])
                    .build());
        }
        return buckets;
    }


    public long getMaxLatencyMicros() {
        return maxLatencyMicros;
    }
}
