/*
 * Runs the nvme command-line tool against one device and keeps its latest health counters and
 * active firmware revision. refresh() fetches the firmware log only when more than
 * FIRMWARE_FETCH_INTERVAL has passed since the last attempt, tracked in lastFetchMillis, then runs
 * the smart-log command on every call. parseSmartLog maps each "name : value" line to a numeric id
 * through ATTR_IDS_BY_NAME and stores the parsed long in attributes. Callers read results through
 * getAttributes and getFirmwareVersion after refresh.
 */
package com.peldavik.common.device;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.util.Subprocess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Fetch a few essential metrics from a device using command line tool 'nvme.'
 *
 */
public class NvmeSmartLog implements NvmeStatus {
    /**
     * Ids used as keys of the attributes map; the static block pairs each with one of the name
     * constants below.
     */
    public static final int ATTR_CRITICAL_WARNING = 0x01;
    public static final int ATTR_AVAILABLE_SPARE = 0x03;
    public static final int ATTR_PERCENTAGE_USED = 0x05;
    public static final int ATTR_DATA_UNITS_READ = 0x06;
    public static final int ATTR_DATA_UNITS_WRITTEN = 0x07;
    public static final int ATTR_POWER_ON_HOURS = 12;
    public static final int ATTR_UNSAFE_SHUTDOWNS = 13;
    public static final int ATTR_MEDIA_ERRORS = 14;
    public static final int ATTR_TEMPERATURE = 23;
    public static final int ATTR_THERMAL_T1_TRANS_COUNT = 24;
    public static final int ATTR_THERMAL_T2_TRANS_COUNT = 25;

    /**
     * parseSmartLog compares the text before the " : " separator with these names exactly, so a
     * line is kept only if its name matches character for character.
     */
    public static final String CRITICAL_WARNING_KEY = "critical_warning";
    public static final String AVAILABLE_SPARE_KEY = "available_spare";
    public static final String PERCENTAGE_USED_KEY = "percentage_used";
    public static final String DATA_UNITS_READ_KEY = "data_units_read";
    public static final String DATA_UNITS_WRITTEN_KEY = "data_units_written";
    public static final String POWER_ON_HOURS_KEY = "power_on_hours";
    public static final String UNSAFE_SHUTDOWNS_KEY = "unsafe_shutdowns";
    public static final String MEDIA_ERRORS_KEY = "media_errors";
    public static final String TEMPERATURE_KEY = "temperature";
    public static final String THERMAL_T1_TRANS_COUNT_KEY = "Thermal Management T1 Trans Count";
    public static final String THERMAL_T2_TRANS_COUNT_KEY = "Thermal Management T2 Trans Count";

    private static final Map<Integer, String> ATTR_NAMES_BY_ID = Maps.newHashMap();
    private static final Map<String, Integer> ATTR_IDS_BY_NAME;

    static {
        ATTR_NAMES_BY_ID.put(ATTR_CRITICAL_WARNING, CRITICAL_WARNING_KEY);
        ATTR_NAMES_BY_ID.put(ATTR_AVAILABLE_SPARE, AVAILABLE_SPARE_KEY);
        ATTR_NAMES_BY_ID.put(ATTR_PERCENTAGE_USED, PERCENTAGE_USED_KEY);
        ATTR_NAMES_BY_ID.put(ATTR_DATA_UNITS_READ, DATA_UNITS_READ_KEY);
        ATTR_NAMES_BY_ID.put(ATTR_DATA_UNITS_WRITTEN, DATA_UNITS_WRITTEN_KEY);
        ATTR_NAMES_BY_ID.put(ATTR_POWER_ON_HOURS, POWER_ON_HOURS_KEY);
        ATTR_NAMES_BY_ID.put(ATTR_UNSAFE_SHUTDOWNS, UNSAFE_SHUTDOWNS_KEY);
        ATTR_NAMES_BY_ID.put(ATTR_MEDIA_ERRORS, MEDIA_ERRORS_KEY);
        ATTR_NAMES_BY_ID.put(ATTR_TEMPERATURE, TEMPERATURE_KEY);
        ATTR_NAMES_BY_ID.put(ATTR_THERMAL_T1_TRANS_COUNT, THERMAL_T1_TRANS_COUNT_KEY);
        ATTR_NAMES_BY_ID.put(ATTR_THERMAL_T2_TRANS_COUNT, THERMAL_T2_TRANS_COUNT_KEY);
        // Reverse lookup built from the forward map; Collectors.toMap throws IllegalStateException
        // on a duplicate value, so every name must stay unique.
        ATTR_IDS_BY_NAME =
                ATTR_NAMES_BY_ID.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
    }

    static final StringConstant SMART_LOG_COMMAND = new StringConstant(
            "common.nvmeShowAttrCommand",
            "sudo -n /usr/sbin/nvme smart-log");
    static final StringConstant FIRMWARE_LOG_COMMAND = new StringConstant(
            "common.nvmeShowFirmwCommand", 
            "sudo -n /usr/sbin/nvme fw-log");

    /** Matches the active firmware info (afi) line; the active slot is taken from this hex number. */
    private static final Pattern ACTIVE_SLOT_PATTERN =
            Pattern.compile("afi\\s*:\\s*0x([0123456789abcdefABCDEF]+)");
    private static final Pattern FIRMWARE_REVISION_PATTERN =
            Pattern.compile("frs\\d\\s*:.*\\((\\S+)\\)");
    /**
     * Only the low three bits of the afi value select a slot, giving a range of 0 to 7.
     */
    private static int ACTIVE_SLOT_MASK = 0x7;

    /**
     * Time of the last firmware fetch attempt; it is updated even when the fetch fails, so a
     * failing command is retried only after the interval passes again.
     */
    private long lastFetchMillis;
    static final TimeConstant FIRMWARE_FETCH_INTERVAL = new TimeConstant(
            "common.updateNvmeFirmwareInterval", 30L, TimeUnit.MINUTES);

    private final Map<Integer, Long> attributes;

    private String firmwareVersion = "n/a";
    private final String deviceName;

    public NvmeSmartLog(String partitionName) {
        this.deviceName = partitionName;
        this.attributes = Maps.newHashMap();
        this.lastFetchMillis = 0;
    }

    @Override
    public boolean refresh() {
        if (Clock.currentTimeMillis() - this.lastFetchMillis
                > FIRMWARE_FETCH_INTERVAL.getInMs()) {
            String firmware = "n/a";
            try {
                Process process =
                        Runtime.getRuntime().exec(FIRMWARE_LOG_COMMAND + " " + this.deviceName);
                process.waitFor();
                firmware = parseFirmwareVersion(process.getInputStream());
            } catch (Exception exc) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Exception while executing command '%s': %s",
                           FIRMWARE_LOG_COMMAND + this.deviceName, exc.getMessage());
                this.firmwareVersion = "n/a";
            }
            this.lastFetchMillis = Clock.currentTimeMillis();
            // After an exception firmware still holds "n/a", so a failed fetch replaces any
            // earlier revision with "n/a".
            this.firmwareVersion = firmware;
        }

        // Only the smart-log step decides the return value; a firmware failure is logged at debug
        // level and refresh can still return true.
        try {
            Subprocess sp = new Subprocess();
            sp.startAndWait(SMART_LOG_COMMAND + " " + deviceName);
            parseSmartLog(sp.getOutput());
            return true;
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Exception while executing command '%s': %s",
                       SMART_LOG_COMMAND + this.deviceName, e.getMessage());
            return false;
        }
    }

    /**
     * Reads lines up to the first afi match, then reads as many further lines as the active slot
     * number. With afi 0x2 the slot is 2, two more lines are read, and the second must start with
     * "frs2" and hold a parenthesised revision, which is returned trimmed. A missing afi line, too
     * few lines or a non-matching line all yield the empty string.
     */
    static String parseFirmwareVersion(InputStream inputStream)
            throws IOException {
        String activeRevision = "";
        String activeHex = "";
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream, Charsets.UTF_8));

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            // 1) check for afi line to getActive slot number
            Matcher matcher = ACTIVE_SLOT_PATTERN.matcher(line);
            if (matcher.find()) {
                activeHex = matcher.group(1);
                break;
            }
        }

        if (activeHex.isEmpty()) {
            return activeRevision;
        }

        // The pattern allows only hex digits, but a run too long for an int makes parseInt throw
        // NumberFormatException, which refresh catches and logs.
        int value = Integer.parseInt(activeHex, 16);
        int activeSlot = value & ACTIVE_SLOT_MASK;
        if (activeSlot > 7) {
            return activeRevision;
        }
        // 2) Skip to the line for that slot and extract revision
        // there
        int slot = activeSlot;
        while (slot-- > 0) {
            if ((line = bufferedReader.readLine()) == null) {
                // no matching line in buffer, defaulting to ""
                return activeRevision;
            }
        }
        if (line == null) {
            // buffer is empty
            return activeRevision;
        }
        Matcher matcher = FIRMWARE_REVISION_PATTERN.matcher(line);
        if (matcher.find() && line.startsWith("frs" + activeSlot)) {
            return matcher.group(1).trim();
        }
        return activeRevision;
    }

    void parseSmartLog(final String smartLog) {
        this.attributes.clear();

        // Accepts both "\n" and "\r\n" line endings.
        for (String line : smartLog.split("\\r?\\n")) {
            // The separator needs at least one whitespace character before the colon and a space
            // after it; a line with no separator or a second one does not give exactly two parts
            // and is skipped.
            String[] tuple = line.split("\\s+: ");
            if (tuple.length != 2) {
                continue;
            }

            String key = tuple[0];
            String val = tuple[1];
            Integer attrId = ATTR_IDS_BY_NAME.get(key);
            if (attrId == null) {
                continue;
            }

            String numberString = val.trim();
            // Only the two percentage attributes need a trailing '%': "100%" becomes "100", while
            // a value without it is set to null and leaves no entry for that id.
            switch (key) {
            case AVAILABLE_SPARE_KEY:
            case PERCENTAGE_USED_KEY:
                if (numberString.length() > 0
                        && numberString.charAt(numberString.length() - 1) == '%') {
                    numberString = numberString.substring(0, numberString.length() - 1);
                } else {
                    numberString = null;
                }
            }

            if (numberString == null) {
                continue;
            }
            try {
                // The US locale accepts grouping commas, so "1,234,567" gives 1234567; parsing
                // stops at the first character that cannot continue the number, so trailing text
                // is ignored.
                long number = NumberFormat.getInstance(Locale.US).parse(numberString).longValue();
                // A value beyond the long range comes back as a Double whose longValue saturates
                // at Long.MAX_VALUE; unless the text is exactly that value with grouping, the
                // entry is stored as 0 and a warning is logged.
                if (number == Long.MAX_VALUE
                        && !numberString.equals("9,223,372,036,854,775,807")) {
                    this.attributes.put(attrId, 0L);
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Exception while executing command '%s': %s",
                               SMART_LOG_COMMAND + " " + this.deviceName,
                               "Couldn't parse Long from nvme-cli given String " + numberString + ": Value is bigger than Long.MAX_VALUE");
                } else {
                    this.attributes.put(attrId, number);
                }
            } catch (ParseException e) {
                // Text that does not start with a number still gets an entry, set to 0, instead of
                // being skipped.
                this.attributes.put(attrId, 0L);
                Logging.logMessage(Logging.LEVEL_WARN, this, "Exception while executing command '%s': %s",
                           SMART_LOG_COMMAND + " " + this.deviceName,
                           "Couldn't parse Long from nvme-cli given String " + numberString + ": " + e.getMessage());
            }
        }
    }

    @Override
    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    @Override
    public Map<Integer, Long> getAttributes() {
        // Returns the same map instance that the next refresh clears and refills.
        return this.attributes;
    }

}
