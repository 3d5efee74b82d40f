package com.peldavik.constants;

/**
 * A named setting with a default value, which {@link GlobalConstants} can override by name. An
 * override that does not parse is reported on stderr (which the file logging takes over) and the
 * default is used. (The constants do not use Logging: the logging itself reads constants.)
 */
abstract class Constant<T> {

    private final String name;
    private final T defaultValue;

    private static final class Cached<T> {
        final int generation;
        final T value;

        Cached(int generation, T value) {
            this.generation = generation;
            this.value = value;
        }
    }

    private volatile Cached<T> cached;

    Constant(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /** Parses an override value; throws an exception if it does not parse. */
    abstract T parse(String value);

    T value() {
        GlobalConstants constants = GlobalConstants.getInstance();
        // The generation is read before the override. If the overrides change during the parse,
        // the value is cached under the older generation and parsed again on the next call. A
        // stale value is never cached under a new generation.
        int generation = constants.getGeneration();
        Cached<T> current = cached;
        if (current != null && current.generation == generation) {
            return current.value;
        }
        T value = defaultValue;
        String override = constants.getOverride(name);
        if (override != null) {
            try {
                // Surrounding whitespace is dropped before any subclass parses.
                value = parse(override.trim());
            } catch (RuntimeException e) {
                System.err.println(String.format(
                        "ignoring invalid value '%s' of constant %s, using the default %s",
                        override, name, defaultValue));
            }
        }
        cached = new Cached<>(generation, value);
        return value;
    }

    @Override
    public String toString() {
        // Parses the override if the cache is out of date, so it may print the parse error.
        return name + "=" + value();
    }
}
