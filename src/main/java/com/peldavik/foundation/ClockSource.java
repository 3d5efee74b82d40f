package com.peldavik.foundation;

/** A source of the time of the service. */
interface ClockSource {

    /** Monotonic time in ns. */
    long nanoTime();

    /** Local wall-clock time in ms. */
    long currentTimeMillis();

    /** Time in ms as this source tells it (for a synced source: the authority's time). */
    long getTime();

    void setClock(long newTimestamp);

    void advanceClockMs(long advance);

    /**
     * Clock calls this once the source is no longer global.
     */
    void shutdown();
}
