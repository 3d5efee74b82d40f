package com.peldavik.constants;

/** A setting whose value is a size in bytes; see {@link GlobalConstants} for overrides. */
public class BytesConstant extends Constant<Long> {

    public BytesConstant(String name, long defaultValue) {
        super(name, defaultValue);
    }

    public long get() {
        return value();
    }

    @Override
    Long parse(String value) {
        // A plain count of bytes: a suffix such as "1k" does not parse, so the default is used.
        return Long.parseLong(value);
    }
}
