/*
 * Converts between epoch milliseconds and three fixed GMT text formats: RFC 1123, ISO 8601 with
 * milliseconds, and compact ISO 8601 without separators. Parsing throws DateTimeParseException
 * when the text does not match the pattern exactly.
 */
package com.peldavik.s3.acl2;

import com.peldavik.util.IsoTimestamp;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public abstract class HttpDates {

    private static final String GMT_ZONE_NAME = "GMT";
    private static final ZoneId GMT_ZONE = ZoneId.of(GMT_ZONE_NAME);
    /**
     * Locale.US keeps day and month names in English whatever the default locale is.
     */
    private static final DateTimeFormatter RFC1123_FORMATTER =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).withZone(GMT_ZONE);
    /**
     * Parsing requires exactly three fraction digits and a literal Z, so a value without
     * milliseconds does not match.
     */
    private static final DateTimeFormatter ISO8601_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(GMT_ZONE);
    private static final DateTimeFormatter COMPACT_ISO8601_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(GMT_ZONE);

    /**
     * A private constructor on an abstract class means the type can be neither instantiated nor
     * subclassed elsewhere.
     */
    private HttpDates() { }

    public static long parseRfc1123(String date) {
        return ZonedDateTime.parse(date, RFC1123_FORMATTER).toInstant().toEpochMilli();
    }

    public static String formatRfc1123(long timestamp) {
        return IsoTimestamp.getIsoTimestamp(timestamp, RFC1123_FORMATTER);
    }

    public static String formatIso8601(long timestamp) {
        return IsoTimestamp.getIsoTimestamp(timestamp, ISO8601_FORMATTER);
    }

    public static long parseIso8601(String date) {
        return ZonedDateTime.parse(date, ISO8601_FORMATTER).toInstant().toEpochMilli();
    }

    public static long parseCompactIso8601(String date) {
        return ZonedDateTime.parse(date, COMPACT_ISO8601_FORMATTER).toInstant().toEpochMilli();
    }

}
