/*
 * Checks that typed constants resolve through the GlobalConstants singleton. Each constant has a
 * name and a default, and get() returns the current override for that name, or the default if
 * there is none or the override cannot be parsed. setOverrideValues replaces the whole override
 * map, which is process-wide state. For that reason clearOverrides empties it after every test, so
 * no override leaks into later tests.
 */
package com.peldavik.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConstantsTest {

    @AfterEach
    void clearOverrides() {
        // An empty map puts every constant back on its default before the next test runs.
        GlobalConstants.getInstance().setOverrideValues(Collections.emptyMap());
    }

    @Test
    void overridesReplaceDefaultsByNameUntilTheNextSet() {
        IntegerConstant threads = new IntegerConstant("test.threads", 4);
        BooleanConstant enabled = new BooleanConstant("test.enabled", true);
        StringConstant mode = new StringConstant("test.mode", "fast");
        // With no override in place, get() returns the constructor's default.
        assertEquals(4, threads.get());

        Map<String, String> overrides = new HashMap<>();
        overrides.put("test.threads", "16");
        overrides.put("test.enabled", "false");
        GlobalConstants.getInstance().setOverrideValues(overrides);
        assertEquals(16, threads.get());
        assertFalse(enabled.get());
        // The map does not name test.mode, so it keeps its default "fast".
        assertEquals("fast", mode.get());

        // A new set replaces the old one as a whole: unnamed constants return to their defaults.
        GlobalConstants.getInstance().setOverrideValues(Collections.singletonMap("test.mode", "safe"));
        assertEquals(4, threads.get());
        assertTrue(enabled.get());
        assertEquals("safe", mode.get());
    }

    @Test
    void invalidOverrideKeepsTheDefault() {
        LongConstant limit = new LongConstant("test.limit", 10L);
        BooleanConstant flag = new BooleanConstant("test.flag", true);
        Map<String, String> overrides = new HashMap<>();
        overrides.put("test.limit", "ten");
        overrides.put("test.flag", "maybe");
        GlobalConstants.getInstance().setOverrideValues(overrides);
        // "ten" does not parse as a long and "maybe" is not a boolean. Both constants fall back to
        // their defaults instead of throwing.
        assertEquals(10L, limit.get());
        assertTrue(flag.get());
    }

    @Test
    void timeConstantIsReadInTheUnitAskedFor() {
        TimeConstant timeout = new TimeConstant("test.timeout", 90, TimeUnit.SECONDS);
        // 90 seconds converted gives 90,000 ms, 90 s and 90,000,000,000 ns.
        assertEquals(90_000L, timeout.getInMs());
        assertEquals(90L, timeout.getInS());
        assertEquals(90_000_000_000L, timeout.getInNanos());

        // An override is an amount in the constant's own unit.
        GlobalConstants.getInstance().setOverrideValues(Collections.singletonMap("test.timeout", "2"));
        // The override "2" counts in seconds, the constant's own unit: 2 s is 2,000 ms.
        assertEquals(2_000L, timeout.getInMs());
        // 999 ms converts to 0 seconds, so the conversion truncates toward zero rather than
        // rounding up.
        assertEquals(0L, new TimeConstant("test.short", 999, TimeUnit.MILLISECONDS).getInS());
    }

    @Test
    void testSetterOverridesOneConstantAndKeepsTheOthers() {
        IntegerConstant a = new IntegerConstant("test.a", 1);
        IntegerConstant b = new IntegerConstant("test.b", 2);
        GlobalConstants.getInstance().setOverrideValues(Collections.singletonMap("test.b", "20"));
        // The setter adds one override for a on top of the current map, and b keeps the 20 it got
        // from that map.
        GlobalConstantsSetterForTests.setInteger(a.getName(), 10);
        assertEquals(10, a.get());
        assertEquals(20, b.get());
    }
}
