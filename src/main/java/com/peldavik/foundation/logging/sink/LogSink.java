package com.peldavik.foundation.logging.sink;

/**
 * A very stupid stream where only simple Strings are written.
  */
public interface LogSink {

    /**
     * Writes a simple string, a formatted message, to the stream.
     */
    void logFormattedMessage(String logMessage);

    /** Close instance. */
    void close();

    /** Force a write to stable storage. */
    void flush();
}
