package com.peldavik.maintenance;

/**
 * A task being executed: the base task holding descriptor and progress, and its runner.
 */
public interface TaskExecution {

    /**
     * The base task; its progress tracker tells whether the run has ended.
     */
    MaintenanceTask getStatus();

    CopyTask getCopyTask();

    /** Runs the task on the maintenance executor. */
    void start();

    /** Stops the task; its state then tells how it ended. */
    void stop();
}
