package com.peldavik.maintenance;

/**
 * A task being executed: the base task holding descriptor and progress, and its runner.
 */
public interface TaskExecution {

    MaintenanceTask getStatus();

    CopyTask getCopyTask();
}
