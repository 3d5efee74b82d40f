package com.peldavik.common.device;

import com.google.common.collect.Maps;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.util.Subprocess;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * SMART data of an ATA/SATA device, read with smartctl: identity and firmware, overall health,
 * the attribute table and the self-test log. The attributes are keyed by ATA attribute id; the
 * overall health goes under Integer.MAX_VALUE (1 when not PASSED/OK).
 */
public class AtaSmartLog {

    /**
     * ATA attribute ids fit in one byte, so this key never collides with an id read from the
     * attribute table.
     */
    public static final int ATTR_HEALTH_STATUS_NOT_OK = Integer.MAX_VALUE;

    static final StringConstant SMARTCTL_COMMAND = new StringConstant(
            "common.smartctlCommand", "sudo -n /usr/sbin/smartctl -i -H -A -c -l selftest");

    /** smartctl exit bits 0 and 1: command line not parsed, device open failed. */
    private static final int SMARTCTL_FATAL_BITS = 0x3;

    private static final Pattern FIRMWARE_PATTERN = Pattern.compile("^Firmware Version:\\s*(.*)$");
    private static final Pattern HEALTH_PATTERN =
            Pattern.compile("^SMART (overall-health self-assessment test result|Health Status):\\s*(\\S+).*$");
    /** "  5 Reallocated_Sector_Ct 0x0033 100 100 010 Pre-fail Always - 0": id and raw value. */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(
            "^\\s*(\\d+)\\s+\\S+\\s+0x[0-9a-fA-F]+(\\s+\\S+){6}\\s+(\\d+).*$");
    /** "# 1  Short offline  Completed: read failure  90%  1234  5678". */
    private static final Pattern SELF_TEST_PATTERN = Pattern.compile("^#\\s*1\\s+(.*)$");

    /** smartctl reports its findings in the bits of its exit code, so every code is read. */
    private static final List<Integer> ANY_EXIT_CODE =
            IntStream.rangeClosed(0, 255).boxed().collect(Collectors.toList());

    private final String devicePath;
    private final Map<Integer, Long> attributes = Maps.newHashMap();
    /**
     * parse never resets this, so output without a firmware line keeps the previous value.
     */
    private String firmwareVersion = "n/a";
    private boolean smartSupported;
    private boolean selfTestSupported;
    private String selfTestError;
    private String smartctlError;
    private int smartctlExitCode;

    public AtaSmartLog(String devicePath) {
        this.devicePath = devicePath;
    }

    /**
     * Runs smartctl on the device and reads its output; false if the device has no (enabled)
     * SMART or smartctl could not read it.
     */
    public boolean isSmartSupported() {
        String command = SMARTCTL_COMMAND.get() + " " + devicePath;
        try {
            Subprocess.Result result = Subprocess.runForResult(command, ANY_EXIT_CODE);
            // Stored before parse, because parse derives smartctlError from the fatal bits of this
            // code.
            smartctlExitCode = result.getExitCode();
            parse(result.getOutput());
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Cannot run '%s': %s", command, e.getMessage());
            // String.valueOf turns a null message into "null", so the error is never null after a
            // failed run.
            smartctlError = String.valueOf(e.getMessage());
            // The exit code is not reset here, so getSmartctlExitCode still reports the previous
            // run.
            smartSupported = false;
        }
        return smartSupported;
    }

    /**
     * Resets all per-run state except the firmware version, so each run starts from no support and
     * no errors.
     */
    void parse(String output) {
        attributes.clear();
        smartSupported = false;
        selfTestSupported = false;
        selfTestError = null;
        smartctlError = (smartctlExitCode & SMARTCTL_FATAL_BITS) != 0
                ? "smartctl exit code " + smartctlExitCode : null;
        boolean available = false;
        boolean enabled = false;
        // Splits on LF or CRLF, so the output parses the same whether or not it has carriage
        // returns.
        for (String line : output.split("\\r?\\n")) {
            Matcher m;
            if ((m = FIRMWARE_PATTERN.matcher(line)).matches()) {
                firmwareVersion = m.group(1).trim();
            } else if (line.startsWith("SMART support is:")) {
                // The flags accumulate over all lines, so availability and enabled state may come
                // from separate lines.
                available |= line.contains("Available");
                enabled |= line.contains("Enabled");
            } else if ((m = HEALTH_PATTERN.matcher(line)).matches()) {
                String status = m.group(2);
                // Any other word, e.g. "FAILED!", stores 1; a missing health line leaves the key
                // out of the map.
                attributes.put(ATTR_HEALTH_STATUS_NOT_OK,
                        status.equals("PASSED") || status.equals("OK") ? 0L : 1L);
            } else if (line.contains("Self-test supported.")) {
                selfTestSupported = true;
            } else if ((m = SELF_TEST_PATTERN.matcher(line)).matches()) {
                String entry = m.group(1).trim();
                // A clean or still running latest test leaves selfTestError null.
                if (!entry.contains("Completed without error") && !entry.contains("in progress")) {
                    // Runs of blanks become one, e.g. "Short offline  Completed: read failure
                    // 90%" gives "Short offline Completed: read failure 90%".
                    selfTestError = entry.replaceAll("\\s+", " ");
                }
            } else if ((m = ATTRIBUTE_PATTERN.matcher(line)).matches()) {
                try {
                    // parseInt also throws on an id too large for an int, so such a line is
                    // skipped as well.
                    attributes.put(Integer.parseInt(m.group(1)), Long.parseLong(m.group(3)));
                } catch (NumberFormatException e) {
                    // a raw value too large for a long is left out
                }
            }
        }
        // SMART must be both available and enabled, and the exit code must have neither fatal bit
        // set.
        smartSupported = available && enabled && smartctlError == null;
    }

    public boolean isSelfTestSupported() {
        return selfTestSupported;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** The latest self test's log entry if it did not complete without error, else null. */
    public String getSelfTestError() {
        return selfTestError;
    }

    /** Why smartctl could not read the device, or null. */
    public String getSmartctlError() {
        return smartctlError;
    }

    public int getSmartctlExitCode() {
        return smartctlExitCode;
    }

    /**
     * The live map, cleared and refilled by every parse.
     */
    public Map<Integer, Long> getAttributes() {
        return attributes;
    }
}
