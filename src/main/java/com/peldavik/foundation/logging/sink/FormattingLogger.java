/*
 * Turns each leveled log call into one formatted string via LogMessageFormatter and writes it to
 * the wrapped sink; close and flush are forwarded unchanged.
 */
package com.peldavik.foundation.logging.sink;

import com.peldavik.foundation.logging.LogMessageFormatter;

/**
 * A LeveledLogger which formats the log message before writing it.
 */
public class FormattingLogger implements LeveledLogger {
    private final LogSink sink;


    public FormattingLogger(LogSink sink) {
        this.sink= sink;
    }

    @Override
    public void log(int level, Object sender, Throwable throwable, String format, Object... arguments) {
        // Level, sender, throwable and arguments all go into the single string the sink receives.
        sink.logFormattedMessage(LogMessageFormatter.formatMessage(level, sender, throwable, format,
                arguments));
    }

    @Override
    public void close() {
        sink.close();
    }

    @Override
    public void flush() {
        sink.flush();
    }
}
