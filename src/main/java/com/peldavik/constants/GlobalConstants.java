package com.peldavik.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The values that override the defaults of the settings constants ({@link IntegerConstant},
 * {@link TimeConstant}, ...), by constant name. A constant reads its override on each access, so a
 * new set of overrides takes effect at once.
 */
public final class GlobalConstants {

    private static final GlobalConstants INSTANCE = new GlobalConstants();

    /**
     * Replaced as a whole, never changed in place, so readers need no lock.
     */
    private volatile Map<String, String> overrides = Collections.emptyMap();
    /** Incremented with every change of the overrides, so constants know when to parse again. */
    private volatile int generation;

    private GlobalConstants() {}

    public static GlobalConstants getInstance() {
        return INSTANCE;
    }

    /** The current override values, by constant name (unmodifiable). */
    public Map<String, String> getOverrideValues() {
        return overrides;
    }

    /** Replaces all override values; constants not named in the map return to their defaults. */
    public synchronized void setOverrideValues(Map<String, String> values) {
        // The caller's map is copied, so later changes to it have no effect. The map is set before
        // the generation is incremented, so a constant that sees the new generation reads the new
        // map.
        overrides = Collections.unmodifiableMap(new HashMap<>(values));
        generation++;
    }

    /** Sets the override of a single constant, keeping the others. */
    synchronized void setOverrideValue(String name, String value) {
        // Copy-on-write like setOverrideValues; the lock keeps two setters from losing each
        // other's change or increment.
        Map<String, String> copy = new HashMap<>(overrides);
        copy.put(name, value);
        overrides = Collections.unmodifiableMap(copy);
        generation++;
    }

    String getOverride(String name) {
        return overrides.get(name);
    }

    int getGeneration() {
        return generation;
    }
}
