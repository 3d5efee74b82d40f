package com.peldavik.statusserver;

/**
 * How much of a log file is read for the log pages.
 */
final class LogReadSettings {

    /**
     * At most this many (uncompressed) bytes from the end of a log file are kept when reading it.
     */
    static volatile long logReadLimit = 64L * 1024 * 1024;

    /**
     * A static holder only. The limit is volatile, so a change made at runtime is seen by every
     * thread reading a log.
     */
    private LogReadSettings() {
    }
}
