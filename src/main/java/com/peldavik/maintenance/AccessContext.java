package com.peldavik.maintenance;

/**
 * The maintenance task on whose behalf copy worker jobs run: the copy scheduler polls and starts a
 * job only while its task is still active and runnable.
 */
public interface AccessContext {

    /** The id of the task, used in the copy ids of its jobs. */
    String getTaskId();

    /** Whether the task is still registered; jobs of inactive tasks are dropped. */
    boolean isActive();

    /** Whether new jobs of the task may still be started. */
    boolean isRunnable();

    /** A short description of the task. */
    String getDescription();
}
