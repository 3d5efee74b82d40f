/*
 * Prints preformatted messages to the System.out stream captured at construction, adding no line
 * separator of its own.
 */
package com.peldavik.foundation.logging.sink;

import java.io.PrintStream;

/**
 * Writes to system.out stream of the java process.
 */
public class ConsoleLogger implements LogSink {
    private final PrintStream out;

    private ConsoleLogger() {
        this.out= System.out;
    }

    @Override
    public void logFormattedMessage(String logMessage) {
        assert !logMessage.isEmpty();
        out.print(logMessage);
    }

    public static LogSink create() {
        return new ConsoleLogger();
    }

    /**
     * Left empty so the shared process output stream is never closed through this sink.
     */
    @Override
    public void close() {
    }

    @Override
    public void flush() {
        out.flush();
    }
}
