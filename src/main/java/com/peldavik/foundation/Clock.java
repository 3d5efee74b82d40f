package com.peldavik.foundation;

/**
 * The time of the service: the local clock, and the global time, which is the local clock
 * corrected by the offset to a {@link TimeAuthority} once the clock is synced to one.
 */
public final class Clock {

    private static volatile ClockSource globalSource;

    private Clock() {}

    /** Uses the local clock as global time. */
    public static synchronized void initialize() {
        // Stops any synced source, so globalNowMillis falls back to local time.
        shutdown();
    }

    /** Syncs the global time to the authority every syncIntervalMs. */
    public static synchronized void initialize(TimeAuthority authority, int syncIntervalMs) {
        shutdown();
        SyncedClock synced = new SyncedClock(authority, syncIntervalMs);
        synced.start();
        // Published only after start, so readers never see an unstarted source.
        globalSource = synced;
    }

    /** Stops syncing; the global time is the local time again. */
    public static synchronized void shutdown() {
        ClockSource source = globalSource;
        // Cleared before shutting the source down, so concurrent readers switch to local time
        // rather than read a stopped source.
        globalSource = null;
        if (source != null) {
            source.shutdown();
        }
    }

    /** Local wall-clock time in ms since the epoch. */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Local wall-clock time in s since the epoch. */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Local wall-clock time in µs since the epoch. */
    public static long currentTimeMicros() {
        // Millisecond precision only: the last three digits are always 0.
        return System.currentTimeMillis() * 1000L;
    }

    /** Monotonic time in ns, for measuring durations. */
    public static long nanoTime() {
        return System.nanoTime();
    }

    /** Monotonic time in ms, for measuring durations. */
    public static long monotonicMillis() {
        // Based on nanoTime, so unaffected by wall-clock changes; meaningless as a date.
        return System.nanoTime() / 1_000_000L;
    }

    /** Global (cluster-wide) time in ms since the epoch. */
    public static long globalNowMillis() {
        // Read once into a local, since shutdown may clear the field between check and use.
        ClockSource source = globalSource;
        return source == null ? currentTimeMillis() : source.getTime();
    }
}
