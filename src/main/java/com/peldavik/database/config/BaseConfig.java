package com.peldavik.database.config;

import java.util.Properties;

/**
 * A configuration read from properties; one built in code has no properties, and every lookup
 * then yields the default.
 */
public class BaseConfig {

    private final Properties properties;

    protected BaseConfig() {
        this(new Properties());
    }

    protected BaseConfig(Properties properties) {
        this.properties = properties;
    }

    /** The integer property, or the default when it is not set. */
    protected int getIntProperty(String name, int defaultValue) {
        String value = properties.getProperty(name);
        // Surrounding whitespace is ignored. A value that is not a number throws
        // NumberFormatException instead of yielding the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
