package com.peldavik.common.config;

import com.peldavik.proto.DIRTYPES;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of a service as read from its configuration files (key = value lines), merged
 * over the built-in defaults of the {@link ConfigKey}s.
 */
public class ConfigSource {
    private final Properties properties = new Properties();

    public ConfigSource() {
    }

    /** Reads a configuration file; throws FileNotFoundException when it does not exist. */
    public ConfigSource(String fileName) throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            properties.load(in);
        }
    }

    /** Sets every key that has a default to that default. */
    public void loadDefaults() {
        // Keys with a null default stay absent, so they read as null rather than as the text
        // "null".
        for (ConfigKey key : ConfigKey.values()) {
            if (key.getDefaultValue() != null) {
                properties.setProperty(key.getPropertyString(), ConfigKey.format(key.getDefaultValue()));
            }
        }
    }

    /** Takes over every setting of other, replacing this source's values; null is ignored. */
    public void merge(ConfigSource other) {
        if (other != null) {
            // Values from other win on a shared name, so a file must be merged after loadDefaults,
            // not before.
            properties.putAll(other.properties);
        }
    }

    public Properties getProperties() {
        // This is the live table: changes made through it are seen by every config built on this
        // source.
        return properties;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    /** The service type of a service name as the mains pass it (e.g. "metadata"). */
    public static DIRTYPES.ServiceOrDeviceType serviceTypeFor(String serviceName) {
        // Matched ignoring case; any unknown name, including a misspelt one, yields CLIENT instead
        // of failing.
        switch (serviceName.toLowerCase()) {
        case "registry":
            return DIRTYPES.ServiceOrDeviceType.DIRECTORY_SERVICE;
        case "metadata":
            return DIRTYPES.ServiceOrDeviceType.METADATA_SERVICE;
        case "data":
            return DIRTYPES.ServiceOrDeviceType.STORAGE_SERVICE;
        case "s3":
            return DIRTYPES.ServiceOrDeviceType.S3_PROXY;
        case "api":
            return DIRTYPES.ServiceOrDeviceType.API_PROXY;
        case "webconsole":
            return DIRTYPES.ServiceOrDeviceType.WEBCONSOLE;
        default:
            return DIRTYPES.ServiceOrDeviceType.CLIENT;
        }
    }
}
