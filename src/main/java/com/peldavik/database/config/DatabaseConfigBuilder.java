/*
 * Mutable, fluent builder for DatabaseConfig: each setter stores one field and returns the builder
 * for chaining. build passes every field to the package-private constructor, which normalizes both
 * directories. Defaults are debug level 6, replication on and the "dummy-" prefix. Fields are
 * package-visible so that DatabaseConfig.toBuilder can fill them directly.
 */
package com.peldavik.database.config;

public class DatabaseConfigBuilder {
    String deviceId;
    int debugLevel = 6;
    String checkpointDir;
    String logDir;
    boolean replicationEnabled = true;
    String filePrefix = "dummy-";


    public DatabaseConfigBuilder setReplicationEnabled(boolean replicationEnabled) {
        this.replicationEnabled = replicationEnabled;
        return this;
    }
    public DatabaseConfigBuilder setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public DatabaseConfigBuilder setDebugLevel(final int debugLevel) {
        this.debugLevel = debugLevel;
        return this;
    }

    public DatabaseConfigBuilder setCheckpointDir(final String checkpointDir) {
        this.checkpointDir = checkpointDir;
        return this;
    }

    public DatabaseConfigBuilder setLogDir(final String logDir) {
        this.logDir = logDir;
        return this;
    }
    public DatabaseConfigBuilder setFilePrefix(final String filePrefix) {
        this.filePrefix = filePrefix;
        return this;
    }

    public DatabaseConfig build() {
        // Directory strings are stored raw in the builder; trailing separators are added only
        // inside the DatabaseConfig constructor.
        return new DatabaseConfig(deviceId, checkpointDir, logDir, debugLevel,replicationEnabled, filePrefix);
    }
}
