package com.peldavik.monitoring2;

import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A limited capacity synchronized buffer for keeping time series data.
 * The time series buffer has a upper limit to the number of samples but can specify
 * a minimal interval between samples to avoid large amounts of data in case the source is
 * sampled at high frequencies.
 */
public class TimeSeriesBuffer {

    private final int minIntervalMs;
    /**
     * Oldest samples are evicted once capacity is reached.
     */
    private final EvictingQueue values;
    /**
     * Starts at 0, so the first sample is always kept for any current timestamp.
     */
    private long lastTimestamp;

    /**
     *
     * @param intervalMs
     *  minimum interval between samples to be retained
     * @param capacity
     *  maximum number of samples to keep
     */
    public TimeSeriesBuffer(int intervalMs, int capacity) {
        this.minIntervalMs = intervalMs;
        this.values = EvictingQueue.create(capacity);
    }

    synchronized void add(Object value, long timestampMs) {
        // A sample is dropped unless at least minIntervalMs after the last kept one; e.g. interval
        // 1000, last 5000: 5999 dropped, 6000 kept.
        if (this.lastTimestamp + minIntervalMs > timestampMs) {
            // only keep samples if the interval is larger to avoid huge numbers
            // for high frequency sampling
            return;
        }
        this.values.add(value);
        this.lastTimestamp = timestampMs;
    }

    public synchronized List getValues() {
        // A copy, so callers can iterate without holding the lock.
        return Lists.newArrayList(values);
    }

    public int getMinIntervalMs() {
        return minIntervalMs;
    }

    @Override
    public String toString() {
        return values.toString() + "@" + lastTimestamp;
    }
}
