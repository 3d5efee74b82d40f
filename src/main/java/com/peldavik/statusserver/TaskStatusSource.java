package com.peldavik.statusserver;

import java.util.Collection;

/**
 * What a task scheduler shows of its last refresh: when it ran, the tasks it handled, the tasks
 * still waiting and the errors it met.
 */
public interface TaskStatusSource {
    /** Timestamp in milliseconds of the last refresh. */
    long getRefreshTime();

    /**
     * The three collections describe the same refresh as getRefreshTime().
     */
    Collection<String> getTasks();

    Collection<String> getWaitingTasks();

    Collection<String> getErrorMessages();
}
