package com.peldavik.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** Formats points in time (ms since the epoch) in the local time zone. */
public final class IsoTimestamp {

    /**
     * Minutes precision; both patterns are shared, since DateTimeFormatter instances are immutable
     * and thread-safe.
     */
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    private static final DateTimeFormatter SECONDS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private IsoTimestamp() {}

    /** ISO 8601 to the minute, e.g. "2024-03-01T14:05". */
    public static String getIsoTimestamp(long timestampMs) {
        return getIsoTimestamp(timestampMs, MINUTES);
    }

    /** ISO 8601 to the second, e.g. "2024-03-01T14:05:09". */
    public static String getIsoTimestampWithSeconds(long timestampMs) {
        return getIsoTimestamp(timestampMs, SECONDS);
    }

    public static String getIsoTimestamp(long timestampMs, DateTimeFormatter format) {
        // Uses the JVM's default time zone at each call and prints no offset, so the same instant
        // gives different text on hosts in other zones.
        return format.format(Instant.ofEpochMilli(timestampMs).atZone(ZoneId.systemDefault()));
    }

    /** The current time in the given format. */
    public static String getIsoTimestamp(DateTimeFormatter format) {
        return getIsoTimestamp(System.currentTimeMillis(), format);
    }
}
