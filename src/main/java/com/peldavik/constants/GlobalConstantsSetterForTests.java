/*
 * Sets one constant's override from an int for tests, keeping every other override in place.
 */
package com.peldavik.constants;

/** Lets tests override single constants. */
public final class GlobalConstantsSetterForTests {

    private GlobalConstantsSetterForTests() {}

    public static void setInteger(String name, int value) {
        // Stored as decimal text; the bumped generation makes constants reparse on their next
        // read.
        GlobalConstants.getInstance().setOverrideValue(name, Integer.toString(value));
    }
}
