package com.peldavik.maintenance.rpc;

import com.peldavik.foundation.Clock;
import com.peldavik.util.UnitFormatter;

/**
 * Counts events in buckets per time unit and formats the rate over the
 * current and the previous bucket.
 */
public class RateCounter {
    private volatile RateBucket currentBucket;

    // Bucket before the current one; included in the rate.
    private volatile RateBucket previousBucket;

    public RateCounter() {
        currentBucket = new RateBucket(Clock.currentTimeMillis());
    }

    /**
     * Rotates whenever the clock has moved past the current bucket's start, so a bucket covers a
     * single clock tick.
     */
    public void record() {
        long now = Clock.currentTimeMillis();
        if (currentBucket.startTime < now) {
            rotateBucket(now);
        }

        // The increment is not atomic; this counter is only exact for a single writer.
        currentBucket.count++;
    }

    public String formatRate() {
        long now = Clock.currentTimeMillis();
        // With no previous bucket, a start one tick earlier keeps the divisor at least 1 when read
        // in the bucket's own tick.
        long startTime = previousBucket == null ?
            currentBucket.startTime - 1 : previousBucket.startTime;
        long measurementTime = now - startTime;
        // Counts both buckets, for example a previous bucket at 100 with 4 events, 2 current
        // events and now 102 gives 6 / 2 ms = 3000.00/s.
        double rate = (double)
            (currentBucket.count +
            (previousBucket == null ? 0 : previousBucket.count)) * 1000 / measurementTime;
        return String.format("%.2f/s", rate) +
            (measurementTime < 3000 ? "" :
                " (no response for " + UnitFormatter.formatLongDuration(measurementTime / 1000) + ")");
    }

    private void rotateBucket(long now) {
        RateBucket oldBucket = currentBucket;
        currentBucket = new RateBucket(now);
        previousBucket = oldBucket;
    }

    @Override
    public String toString() {
        return formatRate();
    }

}
