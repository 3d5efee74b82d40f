package com.peldavik.util;

import java.util.Locale;

/** Formats byte counts and durations for humans, e.g. "1.5 GiB", "3m 20s". */
public final class UnitFormatter {

    private static final String[] BINARY_UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};
    private static final String[] DECIMAL_UNITS = {"B", "kB", "MB", "GB", "TB", "PB", "EB"};

    private UnitFormatter() {}

    /** In powers of 1024, with one decimal above bytes, e.g. "1.5 GiB". */
    public static String formatBinaryBytes(long bytes) {
        return formatBytes(bytes, 1024, BINARY_UNITS);
    }

    /** In powers of 1000, with one decimal above bytes, e.g. "1.5 GB". */
    public static String formatDecimalBytes(long bytes) {
        return formatBytes(bytes, 1000, DECIMAL_UNITS);
    }

    public static String formatBytes(long bytes, boolean decimal) {
        return decimal ? formatDecimalBytes(bytes) : formatBinaryBytes(bytes);
    }

    private static String formatBytes(long bytes, int base, String[] units) {
        long abs = Math.abs(bytes);
        // Below one unit the exact count is printed with no decimals, e.g. 1023 gives "1023 B" and
        // -500 gives "-500 B".
        if (abs < base) {
            return bytes + " " + units[0];
        }
        // Keeps the sign, so negative counts format as e.g. "-1.5 KiB".
        double value = bytes;
        int unit = 0;
        // Divides until the value is under the base or the largest unit is reached, e.g. 1536 with
        // base 1024 gives 1.5 and "1.5 KiB".
        while (Math.abs(value) >= base && unit < units.length - 1) {
            value /= base;
            unit++;
        }
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale.
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /**
     * A duration in ms in its two largest units, e.g. "850ms", "12.3s", "5m 3s", "2h 10m",
     * "3d 4h".
     */
    public static String formatShortDuration(long ms) {
        // Negative durations get a leading minus and are otherwise formatted like positive ones.
        if (ms < 0) {
            return "-" + formatShortDuration(-ms);
        }
        if (ms < 1000) {
            return ms + "ms";
        }
        if (ms < 60_000) {
            // One decimal below a minute, e.g. 12345 gives "12.3s".
            return String.format(Locale.ROOT, "%.1fs", ms / 1000.0);
        }
        // From here on fractions of a second are dropped, e.g. 303500 ms gives 303 s and "5m 3s".
        long seconds = ms / 1000;
        if (seconds < 3600) {
            return (seconds / 60) + "m " + (seconds % 60) + "s";
        }
        if (seconds < 86400) {
            return (seconds / 3600) + "h " + (seconds % 3600 / 60) + "m";
        }
        // Days have no upper limit, e.g. 273600 s gives "3d 4h".
        return (seconds / 86400) + "d " + (seconds % 86400 / 3600) + "h";
    }

    /** A duration in seconds in words, e.g. "2 days, 3 hours, 4 minutes, 5 seconds". */
    public static String formatLongDuration(long seconds) {
        if (seconds < 0) {
            return "-" + formatLongDuration(-seconds);
        }
        // E.g. 90061 gives 1, 1, 1, 1 and "1 day, 1 hour, 1 minute, 1 second"; zero parts are left
        // out, so 3600 gives "1 hour".
        long[] amounts = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        String[] names = {"day", "hour", "minute", "second"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] != 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(amounts[i]).append(' ').append(names[i]).append(amounts[i] == 1 ? "" : "s");
            }
        }
        // Zero is the only input that leaves the builder empty.
        return sb.length() == 0 ? "0 seconds" : sb.toString();
    }

    /** A duration in µs, e.g. "350µs", "12.5ms", "3.2s". */
    public static String formatMicrosDuration(long micros) {
        return formatMicros(micros, "\u00b5s");
    }

    /** As {@link #formatMicrosDuration}, with "us" for µs. */
    public static String formatMicrosAscii(long micros) {
        return formatMicros(micros, "us");
    }

    private static String formatMicros(long micros, String microUnit) {
        if (micros < 0) {
            return "-" + formatMicros(-micros, microUnit);
        }
        if (micros < 1000) {
            return micros + microUnit;
        }
        if (micros < 1_000_000) {
            // E.g. 12500 gives "12.5ms".
            return String.format(Locale.ROOT, "%.1fms", micros / 1000.0);
        }
        // From one second on, the micros are truncated to ms, e.g. 3200000 gives 3200 ms and
        // "3.2s".
        return formatShortDuration(micros / 1000);
    }
}
