package com.peldavik.db.task;

/**
 * State of the task.
 *
 */
enum TaskState {
    /**
     * Task was created, but has not started yet.
     */
    INITIALIZED,
    /**
     * Task is running.
     */
    RUNNING,
    /**
     * Task has completed.
     */
    COMPLETED, 
    /**
     * Task was cancelled.
     */
    CANCELLED;
}
