/*
 * Wraps a config source with typed getters for the metadata service settings. checkConfig passes
 * the fixed key list to the base class check, and each getter casts the stored value to its
 * expected type.
 */
package com.peldavik.metadata;

import com.peldavik.common.config.AbstractConfig;
import com.peldavik.common.config.ConfigKey;
import com.peldavik.common.config.ConfigSource;

public class MetadataConfig extends AbstractConfig {
    /**
     * Only the keys in this array are covered by checkConfig; a key left out is never checked.
     */
    final ConfigKey[] configKeys = new ConfigKey[] {
            ConfigKey.DEBUG_LEVEL,
            ConfigKey.RPC_PORT,
            ConfigKey.HTTP_PORT,
            ConfigKey.RPC_ADDRESSES,
            ConfigKey.HOSTNAME,
            ConfigKey.STORAGE_DEVICE_CHECK_INTERVAL_MS,
            ConfigKey.REGISTRY_SERVICE_LIST,
            ConfigKey.NOATIME,
            ConfigKey.REMOTE_TIME_SYNC,
            ConfigKey.CA,
            ConfigKey.PKCS12,
            ConfigKey.CERT,
            ConfigKey.KEY,
            ConfigKey.UUID,
            ConfigKey.ADMIN_PASSWORD,
            ConfigKey.CAPABILITY_TIMEOUT_SECONDS,
            ConfigKey.PUBLIC_IP
    };

    public MetadataConfig(ConfigSource config) {
        super(config);
    }

    public boolean checkConfig() {
        return super.checkKeys(configKeys);
    }

    public int getStorageDeviceCheckIntervalMs() {
        // The cast and unboxing throw ClassCastException if the stored value is not an Integer,
        // and NullPointerException if it is null; the other getters behave the same way.
        return (Integer)getValue(ConfigKey.STORAGE_DEVICE_CHECK_INTERVAL_MS);
    }

    public boolean isNoatime() {
        return (Boolean) getValue(ConfigKey.NOATIME);
    }

    public int getRemoteTimeSync() {
        return (Integer) getValue(ConfigKey.REMOTE_TIME_SYNC);
    }

    public int getCapabilityTimeoutSeconds() {
        return (Integer)getValue(ConfigKey.CAPABILITY_TIMEOUT_SECONDS);
    }
}
