/*
 * Maps priorities in the range -4..4 onto queue indices 0..8 and back. Priorities outside that
 * range are logged and clamped to the lowest or highest index.
 */
package com.peldavik.foundation.concurrent;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.logging.Logging;

public class PriorityConfig {

    private static final int MIN_PRIORITY = Priorities.PRIORITY_FLOOR;
    private static final int MAX_PRIORITY = Priorities.PRIORITY_MAX;

    /**
     * Example: priority 3 maps to 3 - (-4) = 7; priority -9 is logged and goes to 0; priority 10
     * is logged and goes to 8.
     */
    public int toQueueIndex(int priority) {
        if (priority < MIN_PRIORITY) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Received request with unknown priority: %d", priority);
            return 0;
        } else if (priority > MAX_PRIORITY) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Received request with unknown priority: %d", priority);
            return getPriorityCount() - 1;
        }
        Preconditions.checkArgument(priority >= MIN_PRIORITY);
        Preconditions.checkArgument(priority <= MAX_PRIORITY);
        return priority - MIN_PRIORITY;
    }

    /**
     * This is the inverse of toQueueIndex because MAX is the negation of MIN: index 7 gives 7 - 4
     * = 3.
     */
    public int fromQueueIndex(int queueIndex) {
        return queueIndex - MAX_PRIORITY;
    }

    public int getMaxPriority() {
        return MAX_PRIORITY;
    }

    public int getMinPriority() {
        return MIN_PRIORITY;
    }

    /**
     * 4 - (-4) + 1 = 9 classes.
     */
    public int getPriorityCount() {
        return MAX_PRIORITY - MIN_PRIORITY + 1;
    }
}
