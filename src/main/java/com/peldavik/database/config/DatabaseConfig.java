/*
 * Holds immutable database settings: device id, debug level, checkpoint and log directories,
 * replication flag and file prefix. DatabaseConfigBuilder.build calls the package-private
 * constructor, which normalizes both directories so they end in a separator. The Properties
 * constructor leaves device id and directories null and reads the debug level through the base
 * class. toBuilder copies every field back into a builder, so a config can be changed and built
 * again.
 */
package com.peldavik.database.config;

import com.google.common.base.Strings;
import com.peldavik.constants.BooleanConstant;

import java.io.File;
import java.util.Properties;

//======================================
public class DatabaseConfig extends BaseConfig {
    /**
     * Used when the debug.level property is absent; it matches the builder's default of 6.
     */
    private static final int DEFAULT_DEBUG_LEVEL = 6;

    // The device id.
    private final String deviceId;

    // The debug level
    private final int debugLevel;

    // The path to the checkpoint directory.
    private final String checkpointDir;

    // The path to the log directory.
    private final String logDir;

    /**
     * Read once per Properties-based construction; builder-made configs take their flag from the
     * builder instead.
     */
    private final static BooleanConstant REPLICATION_ENABLED = new BooleanConstant("db.replicationEnabled", true);

    final private boolean replicationEnabled;

    private final String filePrefix;

    //======================================
    DatabaseConfig(
          final String deviceId,
          final String checkpointDir,
          final String logDir,
          final int debugLevel,
          final boolean replicationEnabled,
          final String filePrefix) {
        this.deviceId = deviceId;
        this.debugLevel = debugLevel;
        this.replicationEnabled = replicationEnabled;
        // Directories are normalized here only; the Properties constructor sets them to null
        // without normalizing.
        this.checkpointDir = normalizeDir(checkpointDir);
        this.logDir = normalizeDir(logDir);
        this.filePrefix = filePrefix;
    }

    //======================================
    /** Db directories will be set to null. */
    public DatabaseConfig(final Properties properties) {
        super(properties);
        this.deviceId = null;
        this.debugLevel = getIntProperty("debug.level", DEFAULT_DEBUG_LEVEL);
        this.replicationEnabled = REPLICATION_ENABLED.get();
        this.checkpointDir = null;
        this.logDir = null;
        // Fixed to the same default the builder uses, so both construction paths agree when no
        // prefix is set.
        this.filePrefix = "dummy-";
    }

    //======================================
    public int getDebugLevel() {
        return this.debugLevel;
    }

    //======================================
    public String getDeviceId() {
        return this.deviceId;
    }

    //======================================
    public String getCheckpointDir() {
        return checkpointDir;
    }

    //======================================
    public String getLogDir() {
        return logDir;
    }

    /** The folder that holds the device's file indexes: the database's checkpoint folder. */
    public String getIndexDirectory() {
        // Same value as getCheckpointDir, including its trailing separator, or null.
        return checkpointDir;
    }

    public boolean isReplicationEnabled() {
        return replicationEnabled;
    }

    public String getFilePrefix() {
        return filePrefix;
    }
    //======================================
    @Override
    public String toString() {
        // The text covers device id, both directories and the replication flag; debug level and
        // file prefix do not appear.
        StringBuilder replicationPart = new StringBuilder(", replicationEnabled: " + replicationEnabled);

        StringBuilder sb = new StringBuilder();
        sb.append("{deviceId: " + this.deviceId
                      + ", logDir: \"" + logDir + "\""
                      + ", checkpointDir: \"" + checkpointDir + "\""
                      + replicationPart.toString()
                      + "}");
        return sb.toString();
    }

    //======================================
    public DatabaseConfigBuilder toBuilder() {
        // Directories copied here are already normalized, and normalizeDir returns a path ending
        // in a separator unchanged, so build() reproduces the same values.
        final DatabaseConfigBuilder builder = new DatabaseConfigBuilder();
        builder.debugLevel = this.debugLevel;
        builder.checkpointDir = this.checkpointDir;
        builder.logDir = this.logDir;
        builder.deviceId = this.deviceId;
        builder.replicationEnabled = this.replicationEnabled;
        builder.filePrefix = this.filePrefix;
        return builder;
    }

    //======================================
    private static String normalizeDir(String dir) {
        // Null and empty both map to null, so callers can't tell an empty setting from a missing
        // one.
        if (Strings.isNullOrEmpty(dir)) {
            return null;
        }

        if (dir.endsWith("/") || dir.endsWith("\\")) {
            return dir;
        }

        // The existing separator style wins: "a/b" becomes "a/b/" and "c:\x" becomes "c:\x\",
        // whatever the platform.
        if (dir.contains("/")) {
            return dir + "/";
        }
        if (dir.contains("\\")) {
            return dir + "\\";
        }

        // With no separator present, the platform one is used, e.g. "data" becomes "data/" on
        // Unix.
        return dir + File.separator;
    }

}
