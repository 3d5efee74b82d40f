package com.peldavik.constants;

/** A setting whose value is a double; see {@link GlobalConstants} for overrides. */
public class DoubleConstant extends Constant<Double> {

    public DoubleConstant(String name, double defaultValue) {
        super(name, defaultValue);
    }

    public double get() {
        return value();
    }

    @Override
    Double parse(String value) {
        // Double.parseDouble also accepts forms such as "1e3" and "NaN".
        return Double.parseDouble(value);
    }
}
