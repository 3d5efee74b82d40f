/*
 * Parses package-manager version strings such as "1:7.3.2~pre1-1" into epoch, major, minor, patch,
 * pre-release and revision fields and orders them. compareVersions compares the numeric fields in
 * that order and then the two suffixes through compareSuffixes, and compareTo delegates to it so
 * Collections.max in ReleaseDetector can pick the newest. Only major and minor appear in toString
 * and toNumber.
 */
package com.peldavik.health;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable {
    /**
     * Traced on "1:7.3.2~pre1-1": group 1 "1" (epoch), 2 "7", 3 "3", 4 "2", 5 "~pre1", 6 "1"; the
     * trailing class admits text such as " (installed)".
     */
    private static final Pattern VERSION_REGEX = Pattern.compile("([0-9]*):?([0-9]+)\\.([0-9]+)\\.?([0-9]*)([~pre0-9.]*)\\-?([0-9.]*)[ \\([0-9,a-z]+\\)]*");

    final int epoch;
    final int major;
    final int minor;
    final int patch;
    final String preRelease;
    final String revision;

    /**
     * Rejects null or blank input, requires the whole trimmed string to match, and reports a
     * number too large for int as a parse error.
     */
    public Version(String version) throws ErrorResponseException {
        if (version == null) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "No version given");
        }
        version = version.trim();
        if (version.isEmpty()) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "Empty version given");
        }

        Matcher matcher = VERSION_REGEX.matcher(version);
        if (!matcher.matches()) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "could not find version string in %s", version);
        }
        try {
            String parsedNumberStr;
            parsedNumberStr = matcher.group(1);
            epoch = Strings.isNullOrEmpty(parsedNumberStr) ? 0 : Integer.parseInt(parsedNumberStr);
            major = Integer.parseInt(matcher.group(2));
            minor = Integer.parseInt(matcher.group(3));
            parsedNumberStr = matcher.group(4);
            patch = Strings.isNullOrEmpty(parsedNumberStr) ? 0 : Integer.parseInt(parsedNumberStr);
            // Group 5 always takes part in the match, so preRelease is never null; "~pre1" becomes
            // "1".
            preRelease = matcher.group(5).replace("~pre", "");
            revision = matcher.group(6);
        } catch (NumberFormatException e) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "error while parsing version string %s", version);
        }
    }

    /**
     * revision is null here; compareSuffixes treats null the same as an empty string.
     */
    public Version(int major, int minor) {
        this.epoch = 0;
        this.major = major;
        this.minor = minor;
        this.patch = 0;
        this.preRelease = "";
        this.revision = null;
    }


    /**
     * Returns null instead of throwing, after logging the reason.
     */
    public static Version tryParse(String version) {
        try {
            return new Version(version);
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, Version.class, "Can't parse version string '%s': %s", version, e);
            return null;
        }
    }

    public boolean isOlderInSameMajor(Version rhs) {
        return this.major == rhs.major && compareVersions(rhs) < 0;
    }

    public boolean isOlderThan(Version rhs) {
        return compareVersions(rhs) < 0;
    }

    /**
     * Returns a signed difference rather than -1/0/1; epoch dominates, so "1:1.0" is newer than
     * "9.9".
     */
    public int compareVersions(Version rhs) {
        int diff = epoch - rhs.epoch;
        if (diff != 0) {
            return diff;
        }

        diff = major - rhs.major;
        if (diff != 0) {
            return diff;
        }

        diff = minor - rhs.minor;
        if (diff != 0) {
            return diff;
        }

        diff = patch - rhs.patch;
        if (diff != 0) {
            return diff;
        }

        diff = compareSuffixes(preRelease, rhs.preRelease, false);
        if (diff != 0) {
            return diff;
        }
        diff = compareSuffixes(revision, rhs.revision, true);
        if (diff != 0) {
            return diff;
        }
        return diff;
    }

    /**
     * With an empty preRelease a release sorts after its pre-release ("7.3.2" > "7.3.2~pre1");
     * with revisions the flag reverses this, so "7.3.2-1" > "7.3.2".
     */
    static int compareSuffixes(String lhs, String rhs, boolean reverseEmptyComparison) {
        if (Strings.isNullOrEmpty(lhs) && Strings.isNullOrEmpty(rhs)) {
            return 0;
        }
        if (Strings.isNullOrEmpty(rhs)) {
            assert !Strings.isNullOrEmpty(lhs);
            return reverseEmptyComparison ? 1 : -1;
        }
        if (Strings.isNullOrEmpty(lhs)) {
            assert !Strings.isNullOrEmpty(rhs);
            return reverseEmptyComparison ? -1 : 1;
        }
        int[] lhsNumbers = parseNumericParts(lhs);
        int[] rhsNumbers = parseNumericParts(rhs);
        // Missing parts count as 0, so "1.2" and "1.2.0" compare equal.
        for (int i = 0; i < Math.max(lhsNumbers.length, rhsNumbers.length); i++) {
            int lhsNumber = i < lhsNumbers.length ? lhsNumbers[i] : 0;
            int rhsNumber = i < rhsNumbers.length ? rhsNumbers[i] : 0;
            int diff = lhsNumber - rhsNumber;
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Splits on dots; any part that is not a decimal int throws NumberFormatException.
     */
    private static int[] parseNumericParts(String version) {
        String[] parts = version.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }

    public double toNumber() {
        return Double.parseDouble(toString());
    }

    @Override
    public String toString() {
        return String.format("%d.%d", major, minor);
    }

    /**
     * Casts without checking, so comparing with a non-Version throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareVersions((Version) another);
    }
}
