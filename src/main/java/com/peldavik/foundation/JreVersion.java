package com.peldavik.foundation;

/**
 * The major version number of the running Java specification.
 */
public class JreVersion {
    public final static int jreVersion;
    private final static String legacyVersionPrefix = "1.";

    static {
        int version = 0;

        try {
            // Any failure to parse is passed to the fatal handler, which halts the VM unless a
            // callback is installed.
            version = parseMajorVersion(System.getProperty("java.specification.version"));
        } catch (NumberFormatException e) {
            FatalErrorHandler.handle(e);
        }

        jreVersion = version;
        assert jreVersion > 0 : "Failed to get JRE version.";
    }

    static int parseMajorVersion(String internalVersion) {
        if (internalVersion.startsWith(legacyVersionPrefix)) {
            // Before Java 9 the specification version had the form 1.x, e.g. 1.8 for Java 8
            final String[] splitLegacy = internalVersion.split(legacyVersionPrefix);
            assert splitLegacy.length >= 2 : "Unexpected JRE <= 8 specification version format: " + internalVersion;
            return Integer.parseInt(splitLegacy[1]);
        } else {
            return Integer.parseInt(internalVersion);
        }
    }
}
