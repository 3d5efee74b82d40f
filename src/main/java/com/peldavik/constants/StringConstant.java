package com.peldavik.constants;

/** A setting whose value is a String; see {@link GlobalConstants} for overrides. */
public class StringConstant extends Constant<String> {

    public StringConstant(String name, String defaultValue) {
        super(name, defaultValue);
    }

    public String get() {
        return value();
    }

    @Override
    String parse(String value) {
        // Any value parses; it arrives already trimmed by Constant.value().
        return value;
    }
}
