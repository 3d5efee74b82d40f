package com.peldavik.health;

import com.peldavik.foundation.logging.Logging;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingStream;

/**
 * Counts the JVM's safepoints and sums the time spent in them, from the JFR
 * events jdk.SafepointBegin (the operation starts) and jdk.SafepointEnd (it is
 * over), paired by their safepoint id.
 */
class SafepointStats {
    // Start time of each begun safepoint whose end has not been seen yet. Only
    // the stream's thread touches it.
    private final Map<Long, Instant> pending = new HashMap<>();
    /**
     * Volatile so the getters on other threads see the stream thread's updates. Only that thread
     * writes these fields, so ++ and += lose no counts.
     */
    private volatile long totalNanos;
    private volatile long count;

    SafepointStats() {
        try {
            RecordingStream stream = new RecordingStream();
            stream.enable("jdk.SafepointBegin");
            stream.enable("jdk.SafepointEnd");
            stream.onEvent("jdk.SafepointBegin", this::onBegin);
            stream.onEvent("jdk.SafepointEnd", this::onEnd);
            // From here on, events arrive on the stream's own thread.
            stream.startAsync();
        } catch (RuntimeException e) {
            // JFR may be unavailable in this JVM: the stats then stay at 0.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Cannot record safepoints: %s", e);
        }
    }

    private void onBegin(RecordedEvent event) {
        pending.put(event.getLong("safepointId"), event.getStartTime());
        // Counted at begin, so a safepoint still running is counted while its time is not yet in
        // the total.
        count++;
    }

    private void onEnd(RecordedEvent event) {
        Instant start = pending.remove(event.getLong("safepointId"));
        // An end whose begin was not seen, e.g. one begun before the stream started, adds no time.
        if (start != null) {
            totalNanos += Duration.between(start, event.getEndTime()).toNanos();
        }
    }

    /**
     * @return the time spent in safepoints so far, in milliseconds.
     */
    long getTotalTime() {
        // Truncated to whole milliseconds: 1999999 ns gives 1.
        return totalNanos / 1000000L;
    }

    /**
     * @return the number of safepoints so far.
     */
    long getCount() {
        return count;
    }
}
