/*
 * Integer priority levels from -4 to 4, several of them aliases that share a value.
 */
package com.peldavik.foundation.concurrent;

public class Priorities {

    // Standard priority levels.
    public static final int PRIORITY_MAX = 4;
    public static final int PRIORITY_HIGH = 3;
    /**
     * MEDIUM_HIGH and MEDIUM both equal HIGH (3), so callers cannot tell them apart.
     */
    public static final int PRIORITY_MEDIUM_HIGH = PRIORITY_HIGH;
    public static final int PRIORITY_MEDIUM = PRIORITY_HIGH;
    public static final int PRIORITY_LOW = 2;
    public static final int PRIORITY_LOWER = 1;
    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_DEFAULT = PRIORITY_NORMAL;
    public static final int PRIORITY_BACKGROUND = -1;
    public static final int PRIORITY_IDLE = -2;
    /**
     * SUSPENDED and PAUSED are both aliases of IDLE (-2).
     */
    public static final int PRIORITY_SUSPENDED = PRIORITY_IDLE;
    public static final int PRIORITY_PAUSED = PRIORITY_IDLE;
    public static final int PRIORITY_STOPPED = -3;

    // Absolute lowest limit
    public static final int PRIORITY_MIN = -4;
    /**
     * PriorityConfig uses FLOOR and MAX as its range, giving nine levels.
     */
    public static final int PRIORITY_FLOOR = PRIORITY_MIN;
}
