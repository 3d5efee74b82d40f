/*
 * Fans each call out to a fixed, non-empty array of sinks in array order; an exception thrown by
 * one sink ends the call before the later sinks are reached.
 */
package com.peldavik.foundation.logging.sink;

import com.google.common.base.Preconditions;

/**
 * Log to multiple stream at once
 */
public class CompositeLogger implements LogSink {

    private final LogSink[] sinks;

    private CompositeLogger(LogSink... sinks) {
        // A null or zero-length array fails with IllegalArgumentException, so every loop below
        // runs over at least one sink.
        Preconditions.checkArgument(sinks != null && sinks.length > 0);
        this.sinks= sinks;
    }

    @Override
    public void logFormattedMessage(String logMessage) {
        for (LogSink sink : sinks) {
            sink.logFormattedMessage(logMessage);
        }
    }

    public static LogSink of(LogSink... sinks) {
        return new CompositeLogger(sinks);
    }

    @Override
    public void close() {
        for (LogSink sink : sinks) {
            sink.close();
        }
    }

    @Override
    public void flush() {
        for (LogSink sink : sinks) {
            sink.flush();
        }
    }
}
