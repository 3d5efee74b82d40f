/*
 * Collects timestamped, thread-tagged events in a concurrent deque and renders them as rows of
 * per-step and cumulative microsecond offsets from a start time. addEvent may be called from
 * several threads. logTrace appends a final "sent" event and logs the rows plus a total at info
 * level. toString renders the same rows without adding an event or a total.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.logging.Logging;

import java.util.Deque;
import java.util.IllegalFormatException;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Traces requests through time. Use this for low-level debugging.
 */
public class RequestTrace {

    private final long startNanos;
    private final Deque events;

    public RequestTrace() {
        // Uses System.nanoTime, the same clock as TraceEvent timestamps; an explicit startNanos
        // must come from that clock for the offsets to make sense.
        this(System.nanoTime());
    }

    public RequestTrace(long startNanos) {
        this.startNanos = startNanos;
        events = new ConcurrentLinkedDeque();
    }

    public void addEvent(String message, Object... params) {
        events.add(new TraceEvent(message, params));
    }

    public static void logLine(String fmt) {
        ExecutionContext.logTraced(fmt);
    }

    public void logTrace() {

        // "sent" is appended first, so getLast returns it and the total runs up to this moment.
        addEvent("sent");
        TraceEvent last = (TraceEvent) events.getLast();

        StringBuilder logBuilder = new StringBuilder();
        long prevNano = startNanos;
        for (TraceEvent event : (Deque<TraceEvent>) events) {
            String formattedMsg;
            try {
                // Formats only when args exist, so a message containing a literal percent sign and
                // no args is shown unchanged.
                formattedMsg = event.args == null || event.args.length == 0 ? event.message :
                        String.format(event.message, event.args);
            } catch (IllegalFormatException ife) {
                // If the placeholders don't match the args, the raw message is shown followed by
                // the args in brackets.
                formattedMsg = event.message + java.util.Arrays.toString(event.args);
            }
            try {
                // Example: events at 1500 ns and 4000 ns after start give deltas of 1.500 and
                // 2.500 µs and cumulative times of 1.500 and 4.000 µs.
                logBuilder.append(String.format(
                        "(%5d) %-60s %10.3f µs  %10.3f µs%n",
                        event.threadId, formattedMsg,
                        (event.timestampNanos - prevNano) / 1000f,
                        (event.timestampNanos - startNanos) / 1000f));
            } catch (IllegalFormatException ife) {
                logBuilder.append("(%5d) %-60s %10.3f µs  %10.3f µs%n"
                        + event.threadId + formattedMsg
                        + (event.timestampNanos - prevNano) / 1000f
                        + (event.timestampNanos - startNanos) / 1000f);
            }
            // Each delta is measured from the previous event, or from the start for the first
            // event.
            prevNano = event.timestampNanos;
        }
        logBuilder.append(String.format("%-60s                %10.3f µs%n",
                "total duration (sum)", (last.timestampNanos - startNanos) / 1000f));

        Logging.logMessage(Logging.LEVEL_INFO, this, "Request trace:\n%s", logBuilder.toString());
    }

    @Override
    public String toString() {

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("Request started at ");
        // Start time in milliseconds on the nanoTime clock, not wall-clock time.
        logBuilder.append(startNanos / 1000000);
        logBuilder.append("\n");

        long prevNano = startNanos;
        for (TraceEvent event : (Deque<TraceEvent>) events) {
            String formattedMsg;
            try {
                formattedMsg = event.args == null || event.args.length == 0 ? event.message :
                        String.format(event.message, event.args);
            } catch (IllegalFormatException ife) {
                formattedMsg = event.message + java.util.Arrays.toString(event.args);
            }
            logBuilder.append(String.format(
                    "(%5d) %-60s %10.3f µs  %10.3f µs%n",
                    event.threadId, formattedMsg,
                    (event.timestampNanos - prevNano) / 1000f,
                    (event.timestampNanos - startNanos) / 1000f));
            prevNano = event.timestampNanos;
        }
        return logBuilder.toString();
    }
}
