package com.peldavik.metadata.dump;

import com.peldavik.b.f.log.LogEntry;

import java.io.IOException;

/**
 * Formats one log entry of the database log as text, or returns null to leave it out.
 */
interface RecordFormatter {

    /**
     * A null result omits the entry from the output; I/O failures reach the caller.
     */
    String format(long offset, LogEntry entry) throws IOException;
}
