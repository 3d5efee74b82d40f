package com.peldavik.constants;

/** A setting whose value is an int; see {@link GlobalConstants} for overrides. */
public class IntegerConstant extends Constant<Integer> {

    public IntegerConstant(String name, int defaultValue) {
        super(name, defaultValue);
    }

    public int get() {
        return value();
    }

    @Override
    Integer parse(String value) {
        // Decimal only; an out-of-range or non-numeric override fails here, and the default is
        // used.
        return Integer.parseInt(value);
    }
}
