package com.peldavik.constants;

/** A setting whose value is true or false; see {@link GlobalConstants} for overrides. */
public class BooleanConstant extends Constant<Boolean> {

    public BooleanConstant(String name, boolean defaultValue) {
        super(name, defaultValue);
    }

    public boolean get() {
        return value();
    }

    @Override
    Boolean parse(String value) {
        // Case is ignored ("TRUE" works); "1" or "yes" throw, so the default is used.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new IllegalArgumentException("not a boolean: " + value);
    }
}
