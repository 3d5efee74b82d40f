/*
 * Keeps a millisecond offset between the local wall clock and a TimeAuthority, which a daemon
 * thread refreshes by calling syncOnce every syncIntervalMs. Each sync times the round trip, drops
 * samples slower than the configured limit, estimates the offset and records drift metrics. The
 * offset is held in two slots chosen by the sign of syncStamp, so getTime reads one stamp and one
 * slot without a lock. nanoTime and currentTimeMillis return raw system values, and only getTime
 * is corrected.
 */
package com.peldavik.foundation;

import com.google.common.base.Preconditions;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge3;
import com.peldavik.metrics.Histogram;
import com.peldavik.proto.Metrics;

import java.util.concurrent.TimeUnit;

/**
 * Exchanges time information with the registry and applies the resulting offset to the local clock.
 */
class SyncedClock implements ClockSource, Runnable {
    private final static Gauge3 currentDriftMetric = new Gauge3(
            "/timesync/current_drift",
            Metrics.MetricDescription.Unit.MILLISECONDS,
            "Current drift vs registry clock");
    private final static Gauge3 lastSyncRttMetric = new Gauge3(
            "/timesync/last_sync_rtt",
            Metrics.MetricDescription.Unit.MILLISECONDS,
            "RTT for last sync rpc");
    private final static Gauge3 lastSyncMetric = new Gauge3(
            "/timesync/last_sync",
            Metrics.MetricDescription.Unit.MILLISECONDS,
            "Last successful sync");
    private static final long[] driftHistogramBuckets = new long[] { 0, 10, 20, 50, 100, 200, 250, 500, 1000};
    private static final Histogram driftDeltaHistogram = new Histogram(
            "/timesync/current_drift_update_delta",
            "Histogram of current_drift update delta ms, high deltas can be problematic and are the" +
                    "result of sudden clock changes",
            driftHistogramBuckets,
            Metrics.MetricDescription.Unit.MILLISECONDS);
    
    // Threshold when a change of the drift is considered large.
    private static final int  largeDriftThresholdMs = 100;
    private final static Counter3 largeDriftCounter = new Counter3(
            "/timesync/large_drift_counter",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of times a service observed a large change of more than " +  largeDriftThresholdMs
                    + " ms of the local clock, compared to the time authority.");

    /**
     * Default 10 ms: a slower sync is dropped, and one above half of it is logged as slow.
     */
    private static final TimeConstant macResyncRtt = new TimeConstant(
            "timesync.mac_resync_rtt", 10, TimeUnit.MILLISECONDS);

    /** Time of the last offset update; its sign selects the offset in effect. */
    volatile long    syncStamp;
    /** Offset in effect while syncStamp is not negative. */
    private volatile long offsetA;
    /** Offset in effect while syncStamp is negative. */
    private volatile long offsetB;

    /** Time authority to sync against */
    private final TimeAuthority         source;
    /** Interval between two consecutive time syncs to the time authority, in ms */
    private final int    syncIntervalMs;
    /**
     * Assigned only by start, so shutdown must not be called before start.
     */
    private Thread thread;

    SyncedClock(TimeAuthority source, int syncIntervalMs) {
        Preconditions.checkArgument(syncIntervalMs > 0, "Interval between two time syncs to the DIR must be >0 (in seconds)");
        this.syncIntervalMs = syncIntervalMs;
        this.source = source;
    }

    public void start() {
        this.thread = new Thread(this, "TimeSync");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "TimeSync is running, remote sync every %d ms",
                this.syncIntervalMs);
        // Ends only when sleep is interrupted; the interrupt flag is restored before the thread
        // exits.
        while (true) {
            syncOnce();
            try {
                Thread.sleep(syncIntervalMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public void shutdown() {
        this.thread.interrupt();
        try {
            // If this caller is interrupted while waiting, its own flag is restored and it returns
            // without waiting further.
            this.thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void syncOnce() {
        try {
            final long timeMsAtStart = System.currentTimeMillis();
            // The offset in effect before this sync, kept for measuring drift; it is 0 until the
            // first update.
            long timeOffsetUsed = selectOffset(syncStamp);
            // Get timestamp from authority.
            final long remoteTimeMs = source.currentTimeMillis();
            // A non-positive remote time counts as no answer, so nothing is measured or updated.
            if (remoteTimeMs <= 0) {
                return;
            }
            final long timeMsAtEnd = System.currentTimeMillis();
            final int rttMs = (int) (timeMsAtEnd - timeMsAtStart);
            lastSyncRttMetric.add(rttMs);
            // For example with the default 10 ms limit, an RTT of 12 is dropped, 7 is used but
            // logged as slow, and 5 is used silently, since 10 / 2 is 5 in integer math.
            if (rttMs > macResyncRtt.getInMs()) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Ignored time synchronization message because time source took too long " +
                                "to respond (%d ms)", rttMs);
                return;
            } else if (rttMs > (macResyncRtt.getInMs() / 2)) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Clock synchronization is slow: %d ms", rttMs);
            }
            // Assumes the authority read its clock halfway through the round trip; for example
            // start 1000, remote 1504 and end 1006 give RTT 6 and an offset of 1504 + 3 - 1006 =
            // 501.
            final long timeOffset = (remoteTimeMs + rttMs / 2 - timeMsAtEnd);
            updateOffset(timeOffset);
            // Drift is the size of the change between the old and new offsets; currentDriftMetric
            // receives the offset itself.
            long drift = Math.abs(timeOffsetUsed - timeOffset);
            driftDeltaHistogram.record(drift);
            if (drift > largeDriftThresholdMs) {
                largeDriftCounter.increment();
            }
            currentDriftMetric.set(timeOffset);
            lastSyncMetric.set(timeMsAtEnd);
            // Also returns whenever the offset in effect is exactly 0, which includes the state
            // before any sync.
            if (timeOffsetUsed == 0) {
                // First sync, no drift to compare against.
                return;
            }
            if (drift > macResyncRtt.getInMs() * 2) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "STRANGE DRIFT CHANGE from %d to %d", timeOffsetUsed, timeOffset);
            } else if (drift > macResyncRtt.getInMs()) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Global clock drift changed by %d ms", drift);
            }
        } catch (Exception e) {
            // Failures such as one thrown by the authority are only logged, and the loop tries
            // again at the next interval.
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Could not retrieve current time from registry: %s", e);
        }
    }

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public long getTime() {
        return adjustedTime(currentTimeMillis());
    }

    @Override
    public void setClock(long newTimestamp) {
        throw new IllegalArgumentException("setClock not supported for synced clock");
    }

    @Override
    public void advanceClockMs(long advance) {
        throw new IllegalArgumentException("advanceClockMs not supported for synced clock");
    }

    /**
     * Writes the slot not in use, then flips the sign of syncStamp to make that slot active; from
     * stamp 0 with offsetA active, the first update fills offsetB and stores the negated time. The
     * stamp comes from getTime, which still applies the old offset because syncStamp has not
     * changed yet.
     */
    void updateOffset(long newOffset) {
        if (syncStamp < 0L) {
            offsetA   = newOffset;
            syncStamp = getTime();
        } else {
            offsetB   = newOffset;
            syncStamp = -getTime();
        }
    }

    /** adjusts the input time by the value that was stored at last syncOnce. */
    long adjustedTime(final long rawTime) {
        // Read once so the slot choice and the floor below use the same stamp.
        long localStamp = this.syncStamp;
        long adjusted = rawTime + selectOffset(localStamp);
        // The result never falls below the time of the last update: with stamp 1000, offset -50
        // and raw time 1020, adjusted is 970, so 1000 is returned until raw time catches up.
        return Math.max(Math.abs(localStamp), adjusted);
    }

    private long selectOffset(long localStamp) {
        return localStamp < 0L ? offsetB : offsetA;
    }
}
