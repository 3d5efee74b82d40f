package com.peldavik.common.cli;

/** An option of a {@link CommandLineParser}; the value is the text given on the command line. */
public class CommandLineOption<T> {
    private String shortName;

    private String longName;

    private String description = "";

    private boolean required;

    private T value;

    private boolean set;

    public CommandLineOption(CommandLineParser parser) {
        // The option is registered before the builder calls run, so the parser holds it from the
        // start and sees the names set afterwards.
        parser.register(this);
    }

    public CommandLineOption<T> shortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public CommandLineOption<T> longName(String longName) {
        this.longName = longName;
        return this;
    }

    public CommandLineOption<T> description(String description) {
        this.description = description;
        return this;
    }

    public CommandLineOption<T> required(boolean required) {
        this.required = required;
        return this;
    }

    @SuppressWarnings("unchecked")
    void setValue(String text) {
        // The raw text is stored with no conversion to T.
        value = (T) text;
        // This tells a given option from one left out. An option never given keeps a null value
        // and isSet false.
        set = true;
    }

    /** The value given on the command line, or null when the option was not given. */
    public T get() {
        return value;
    }

    public boolean isSet() {
        return set;
    }

    String getShortName() {
        return shortName;
    }

    String getLongName() {
        return longName;
    }

    String getDescription() {
        return description;
    }

    boolean isRequired() {
        return required;
    }
}
