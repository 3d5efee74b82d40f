package com.peldavik.statusserver;

/**
 * A source of recent log lines (e.g. the kernel log) for the status pages.
 */
public interface LogStatusProvider {

    /**
     * When the log was last read, in milliseconds since the epoch; 0 if never.
     */
    long getLastRetrievalTime();

    /**
     * The recent log lines, one per line.
     */
    String getLogContent();
}
