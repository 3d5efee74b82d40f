package com.peldavik.foundation.logging.sink;

import com.google.common.base.Charsets;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.Gauge3;
import com.peldavik.proto.Metrics;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * An async wrapper for the actual logger, so that logging is not blocked
 * because of writes to the wrapped logger.
 */
public class BufferedLogger implements LogSink {

    /**
     * Maximum number of log messages stored in the async queue. After this limit
     * log messages are discarded. The value can be tweaked using the property
     * logging.bufferedLogger.logBufferSize. It should be large enough to hold the log
     * messages generated within one flush period.
     */
    final static IntegerConstant logBufferSize= new IntegerConstant("logging.bufferedLogger.logBufferSize", 10000);

    /**
     * Configures the frequency in which the buffered log messages are flushed into the wrapped logger.
     */
    private final static TimeConstant flushPeriod= new TimeConstant("logging.bufferedLogger.flushRequency", 1L, TimeUnit.SECONDS);

    /**
     * Incremented once per message dropped by LogBuffer.add when the ring is full; the count never
     * resets.
     */
    final static Counter2 lostMessagesMetric= new Counter2("/logging/buffered_system_out_logger/lost_messages"
             , Metrics.MetricDescription.Unit.NO_UNIT, "Total number of lost log messages");
    final static Gauge3 freeSpaceMetric= new Gauge3("/service/freespace", Metrics.MetricDescription.Unit.BYTES
             , "Free space of the logging root partition of the service");

    /**
     * The flush timer task captures this same sink at construction, so flushes always go to the
     * logger given to create().
     */
    private LogSink logger;
    final LogBuffer buffer;
    private final Timer flushTimer;

    private BufferedLogger(LogSink logger) {
        this.logger= logger;
        buffer= new LogBuffer();
        flushTimer= new Timer("log-flush");
        // First flush runs one flush period after construction and then repeats at that fixed rate
        // on the "log-flush" timer thread.
        flushTimer.schedule(new FlushTask(this, logger), flushPeriod.getInMs(), flushPeriod.getInMs());
    }

    /**
     * The logging is non-blocking(!) operation.
     */
    @Override
    public void logFormattedMessage(String logMessage){
        // Only checked when assertions are enabled; otherwise an empty message is buffered like
        // any other.
        assert !logMessage.isEmpty();
        buffer.add(logMessage);
    }

    /**
     * The LogBuffer class takes care of synchronization with the logging threads.
     *
     * The call is expensive and should only be used for on-demand debugging purposes
     * therefore.
     *
     * Returns the latest matching messages of the in memory log, stopping once at
     * least maxLength chars are collected.
     */
    public byte[] readLatestLogState(int maxLength, Level minLevel, String containsString) {
        // The snapshot ignores readIndex, so it includes entries already flushed, as long as they
        // have not been overwritten; slots never written are null.
        String[] entries= buffer.snapshot();
        StringBuilder sb= new StringBuilder();
        // Walks from newest to oldest and prepends each match, so the result stays in
        // chronological order.
        for (int i= entries.length - 1; i >= 0; i--) {
            if (entries[i] != null && LogFilters.accepts(entries[i], minLevel, false)
                    && LogFilters.contains(entries[i], containsString)) {
                sb.insert(0, entries[i]);
                // The limit is checked after appending, so the output can exceed maxLength by up
                // to one whole entry.
                if (sb.length() >= maxLength) {
                    // The ellipsis marks that older entries were skipped; it is left out when the
                    // oldest slot was reached.
                    if (i > 0)
                        sb.insert(0, "..." + System.lineSeparator());
                    break;
                }
            }
        }
        return sb.toString().getBytes(Charsets.UTF_8);
    }

    public static LogSink create(LogSink parent) {
        return new BufferedLogger(parent);
    }

    /** Cancels the flush timer, flushes the remaining messages and closes the wrapped logger. */
    @Override
    public void close() {
        // Cancelling does not drain the buffer, so messages added since the last timer flush are
        // written by the explicit flush() before the wrapped logger is closed.
        flushTimer.cancel();
        flush();
        logger.close();
    }

    LogBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void flush() {
        // Runs on the caller's thread, concurrently with the timer thread; drain() is
        // synchronized, so each message is delivered by only one of them.
        buffer.flushTo(logger);
    }
}
