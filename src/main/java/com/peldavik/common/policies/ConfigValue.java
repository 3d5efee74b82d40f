package com.peldavik.common.policies;

/**
 * A configuration resolved from policy rules: the merged Policies of file rules, or the
 * VolumeConfiguration of client rules.
 */
public class ConfigValue {

    private final Object value;

    public ConfigValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Gives "null" for a null value instead of throwing.
        return String.valueOf(value);
    }
}
