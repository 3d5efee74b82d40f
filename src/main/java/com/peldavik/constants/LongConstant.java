package com.peldavik.constants;

/** A setting whose value is a long; see {@link GlobalConstants} for overrides. */
public class LongConstant extends Constant<Long> {

    public LongConstant(String name, long defaultValue) {
        super(name, defaultValue);
    }

    public long get() {
        return value();
    }

    @Override
    Long parse(String value) {
        // Decimal within long range; anything else falls back to the default.
        return Long.parseLong(value);
    }
}
