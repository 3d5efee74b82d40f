/*
 * Measures how far the local clock is from NTP time, in whole milliseconds, trying chronyc
 * tracking first and ntpstat second on one reused Subprocess. Each command is run and waited for,
 * and its output is read only on exit status 0; a nonzero chrony status or an I/O failure moves on
 * to ntpstat. Both outputs go through one line parser. It returns -1 for an all-zero reference id,
 * the scaled offset from the first matching offset line, or -2 when nothing matches.
 */
package com.peldavik.health;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.util.Subprocess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks whether a local NTP instance has synced to an NTP server. Returns the
 * time difference between the local clock and the syncronized time.
 *
 */
class NtpSyncChecker {
    private final static String NTP_STATUS_COMMAND = "/usr/bin/ntpstat";
    private final static String[] chronyCommand = { "chronyc", "tracking"};
    private final static Pattern withinMsPattern = Pattern.compile("within (\\d+) ms");

    /**
     * Group 1 is the offset in seconds; the fast or slow word is not captured, so the result is a
     * magnitude. Example: "System time : 0.025000 seconds fast of NTP time" gives 25.
     */
    private final static Pattern systemTimePattern = Pattern.compile("System time.*: (\\d+(\\.\\d+)?) seconds.*of NTP time");
    /**
     * Must match the whole line; a reference id made only of zeros is taken as not synced, and
     * parseOffset then returns -1.
     */
    private final static Pattern referenceIdPattern = Pattern.compile("Reference ID\\s+:\\s+0+\\s.*");

    final private static int resultZero = 0;
    final private static int resultTwo = 2;
    /**
     * Also serves as the capture group index in parseOffset.
     */
    final static int resultOne = 1;

    final private Subprocess chronyClient = new Subprocess();

    /**
     * @return offset in milliseconds, -1 if not synced, -2 if neither chrony
     *     nor ntpstat could be used, else the negated exit code of ntpstat.
     * @throws IOException if the thread is interrupted.
     */
    int checkClockOffset()
            throws IOException {
        try {
            try {
                chronyClient.run(chronyCommand);
                // A nonzero chrony status falls through to ntpstat rather than returning.
                if (chronyClient.waitFor() == resultZero) {
                    return parseChronyOffset(chronyClient.getOutput());
                }
            } catch (IOException e) {
                // Not all machines have chrony installed.
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Error while executing command '%s': %s",
                                   String.join(" ", chronyCommand), e.getMessage());
            }

            try {
                chronyClient.run(NTP_STATUS_COMMAND);
                int result = chronyClient.waitFor();
                // The exit status is negated, so status 1 gives -1 and status 2 gives -2, the same
                // values as the not-synced and unusable results.
                if (result != resultZero) {
                    assert result > 0;
                    return -result;
                }
                return parseNtpstatOffset(chronyClient.getOutput());
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Error while executing command '%s': %s",
                        NTP_STATUS_COMMAND, e.getMessage());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into the declared
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("NTP check interrupted");
        }

        // Neither ntp nor chrony is working
        return -resultTwo;
    }

    static int parseNtpstatOffset(final String output) {
        try {
            return parseOffset(output, withinMsPattern, 1.0);
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, NtpSyncChecker.class,
                    "Error while parsing output of command '%s': %s for %s",
                    NTP_STATUS_COMMAND, e.getMessage(), output);
            return -resultTwo;
        }
    }

    static int parseChronyOffset(final String output) {
        try {
            return parseOffset(output, systemTimePattern, 1000.0);
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, NtpSyncChecker.class,
                    "Error while parsing output of command '%s': %s for %s",
                    chronyCommand[0], e.getMessage(), output);
            return -resultTwo;
        }
    }

    /**
     * Reads line by line, and the first line that matches either the reference-id pattern or the
     * offset pattern decides the result; the reference check runs first on each line.
     */
    private static int parseOffset(String output, Pattern regex, double scaling) throws IOException {
        try (BufferedReader reader = new BufferedReader(new StringReader(output))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (referenceIdPattern.matcher(line).matches()) {
                    return -resultOne;
                }
                Matcher m = regex.matcher(line);
                if (m.find()) {
                    // The cast truncates toward zero, so 0.0009 s from chrony becomes 0 ms.
                    return (int) (Double.parseDouble(m.group(resultOne)) * scaling);
                }
            }
        }
        return -resultTwo;
    }
}
