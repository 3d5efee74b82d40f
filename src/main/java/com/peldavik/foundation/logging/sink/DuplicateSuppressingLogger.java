package com.peldavik.foundation.logging.sink;

import com.peldavik.foundation.logging.LogMessageFormatter;

/**
 * Proxies logging such that if the predecessor entry was the same, only counts and prints the
 * number of duplicate messages periodically.
 */
public class DuplicateSuppressingLogger implements LeveledLogger {
    private final LeveledLogger delegate;
    /**
     * Duplicates are detected by hash code only, so two different messages with equal hashes are
     * treated as the same.
     */
    private       int           lastHash= 0;
    private       int           lastLevel;
    private       int           suppressedCount= 0;

    public DuplicateSuppressingLogger(LeveledLogger delegate) {
        this.delegate= delegate;
    }

    @Override
    public void log(int level, Object sender, Throwable throwable, String format, Object... arguments) {
        // Formatted once so the hash compares the final text, including throwable and arguments.
        String message= LogMessageFormatter.formatMessageString(throwable, format, arguments);
        if (message == null) message= "";
        int hash= message.hashCode();
        synchronized (this) {
            // Duplicates are counted but not forwarded; every 100th repeat reports the running
            // count, which is not reset.
            if (lastHash == hash) {
                suppressedCount++;
                if (suppressedCount % 100 == 0) {
                    reportSuppressed();
                }
                return;
            } else if (suppressedCount > 0) {
                // Reports the count for the previous message, at its level, before the new message
                // is logged.
                reportSuppressed();
            }

            // if it was not a duplicate, set the counters for next check, and do
            // the actual/default logging
            lastHash= hash;
            lastLevel= level;
            suppressedCount= 0;

            // The message is already formatted, with the throwable's stack trace, so it is passed as
            // the format with no arguments and no throwable.
            delegate.log(level, sender, null, message);
        }
    }

    @Override
    public void close() {
        this.delegate.close();
    }

    @Override
    public synchronized void flush() {
        delegate.flush();
    }

    /**
     * Logs how often the previous message was suppressed.
     */
    private synchronized void reportSuppressed() {
        // Uses the level of the suppressed message so the report passes the same level filtering.
        delegate.log(lastLevel, this, null, String.format("(suppressed previous message %d times)", suppressedCount));
    }
}
