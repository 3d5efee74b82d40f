package com.peldavik.constants;

import java.util.concurrent.TimeUnit;

/**
 * A setting whose value is a duration: an amount in the constant's unit, read in the unit the
 * caller asks for (truncated). Overrides give the amount in the constant's unit.
 */
public class TimeConstant extends Constant<Long> {

    private final TimeUnit unit;

    public TimeConstant(String name, long defaultValue, TimeUnit unit) {
        super(name, defaultValue);
        this.unit = unit;
    }

    /**
     * Conversions truncate: 1500 in MILLISECONDS read by getInS gives 1. TimeUnit saturates at
     * Long.MAX_VALUE rather than overflowing.
     */
    public long getInMs() {
        return unit.toMillis(value());
    }

    public long getInS() {
        return unit.toSeconds(value());
    }

    public long getInNanos() {
        return unit.toNanos(value());
    }

    @Override
    Long parse(String value) {
        // An amount in the constant's own unit, without a unit suffix.
        return Long.parseLong(value);
    }
}
