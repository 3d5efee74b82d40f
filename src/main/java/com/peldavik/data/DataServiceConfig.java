/*
 * Configuration of the data service read from a ConfigSource: it lists the keys the service needs
 * and reads the remote time-sync setting as an integer.
 */
package com.peldavik.data;

import com.peldavik.common.config.AbstractConfig;
import com.peldavik.common.config.ConfigKey;
import com.peldavik.common.config.ConfigSource;

/**
 * Configuration of the data service.
 */
public class DataServiceConfig extends AbstractConfig {
    private final ConfigKey[] configKeys = new ConfigKey[] {
            ConfigKey.DEBUG_LEVEL,
            ConfigKey.RPC_PORT,
            ConfigKey.HTTP_PORT,
            ConfigKey.RPC_ADDRESSES,
            ConfigKey.HOSTNAME,
            ConfigKey.REGISTRY_SERVICE_LIST,
            ConfigKey.REMOTE_TIME_SYNC,
            ConfigKey.ADMIN_PASSWORD,
            ConfigKey.UUID,
            ConfigKey.TEST_DEVICE_DIR,
            ConfigKey.PUBLIC_IP
    };

    public DataServiceConfig(ConfigSource configSource) {
        super(configSource);
    }

    /**
     * Delegates to checkKeys with the fixed key list above; AbstractConfig decides what makes a
     * key valid.
     */
    public boolean checkConfig() {
        return super.checkKeys(configKeys);
    }

    public int getRemoteTimeSync() {
        // The stored value is cast to Integer and unboxed, so a null value throws
        // NullPointerException and a value of another type throws ClassCastException.
        return (Integer) getValue(ConfigKey.REMOTE_TIME_SYNC);
    }
}
