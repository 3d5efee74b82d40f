/*
 * Conversion factors between time units, and between decimal (1000-based) and binary (1024-based)
 * byte units. It also has formatters that turn a duration into one truncated whole number with a
 * unit label. Each formatter picks the largest unit the value reaches by comparing it with the
 * next unit's size, so 3599 seconds becomes "59 minutes".
 */
package com.peldavik.ui.webconsole.shared;

public class Units {
    /**
     * Each X_IN_Y constant is the size of one X measured in Y, so one millisecond is 1,000,000
     * nanoseconds.
     */
    public static final long MILLISECONDS_IN_NANOSECONDS = 1000000;

    public static final long SECONDS_IN_MILLISECONDS = 1000;
    public static final long SECONDS_IN_NANOSECONDS = Units.MILLISECONDS_IN_NANOSECONDS * Units.SECONDS_IN_MILLISECONDS;

    public static final int MINUTES_IN_SECONDS = 60;
    /**
     * The int factor is widened to long before multiplying, so the millisecond products are long;
     * a day comes to 86,400,000 ms.
     */
    public static final long MINUTES_IN_MILLISECONDS = Units.MINUTES_IN_SECONDS * Units.SECONDS_IN_MILLISECONDS;

    public static final int HOURS_IN_SECONDS = 60 * Units.MINUTES_IN_SECONDS;
    public static final long HOURS_IN_MILLISECONDS = Units.HOURS_IN_SECONDS * Units.SECONDS_IN_MILLISECONDS;

    public static final int DAYS_IN_SECONDS = 24 * Units.HOURS_IN_SECONDS;
    public static final long DAYS_IN_MILLISECONDS = Units.DAYS_IN_SECONDS * Units.SECONDS_IN_MILLISECONDS;

    public static final long KB_IN_BYTES = 1000;
    public static final long MB_IN_BYTES = Units.KB_IN_BYTES * Units.KB_IN_BYTES;
    public static final long GB_IN_BYTES = Units.KB_IN_BYTES * Units.MB_IN_BYTES;
    public static final long TB_IN_BYTES = Units.KB_IN_BYTES * Units.GB_IN_BYTES;

    public static final long KIB_IN_BYTES = 1024;
    public static final long MIB_IN_BYTES = Units.KIB_IN_BYTES * Units.KIB_IN_BYTES;
    public static final long GIB_IN_BYTES = Units.KIB_IN_BYTES * Units.MIB_IN_BYTES;
    public static final long TIB_IN_BYTES = Units.KIB_IN_BYTES * Units.GIB_IN_BYTES;

    /**
     * Negative values fall into the first branch and print unchanged.
     */
    public static String secondsToString(long seconds) {
        final String humanReadableTime;
        if (seconds < Units.MINUTES_IN_SECONDS) {
            humanReadableTime = seconds + " seconds";
        } else if (seconds < Units.HOURS_IN_SECONDS) {
            humanReadableTime = seconds / Units.MINUTES_IN_SECONDS + " minutes";
        } else if (seconds < Units.DAYS_IN_SECONDS) {
            humanReadableTime = seconds / Units.HOURS_IN_SECONDS + " hours";
        } else {
            humanReadableTime = seconds / Units.DAYS_IN_SECONDS + " days";
        }
        return humanReadableTime;
    }

    /**
     * Example: 90,000 ms is at least a minute and under an hour, so 90000 / 60000 gives "1m".
     */
    public static String getHumanReadableMilliseconds(long ms) {
        final String humanReadable;
        if (ms < Units.SECONDS_IN_MILLISECONDS) {
            humanReadable = ms + "ms";
        } else if (ms < Units.MINUTES_IN_MILLISECONDS) {
            humanReadable = ms / Units.SECONDS_IN_MILLISECONDS + "s";
        } else if (ms < Units.HOURS_IN_MILLISECONDS) {
            humanReadable = ms / Units.MINUTES_IN_MILLISECONDS + "m";
        } else if (ms < Units.DAYS_IN_MILLISECONDS) {
            humanReadable = ms / Units.HOURS_IN_MILLISECONDS + "h";
        } else {
            humanReadable = ms / Units.DAYS_IN_MILLISECONDS + "d";
        }
        return humanReadable;
    }

    /**
     * Values of 1000 or more drop to whole milliseconds first, so 1,500 µs becomes 1 ms and prints
     * "1ms"; smaller values keep the micro sign.
     */
    public static String getHumanReadableMicroseconds(long us) {
        if (us < 1000) {
            return us + "\u00b5s";
        }
        return getHumanReadableMilliseconds(us / 1000);
    }
}
