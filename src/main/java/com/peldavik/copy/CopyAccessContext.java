package com.peldavik.copy;

import com.peldavik.maintenance.AccessContext;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.proto.MAINTENANCEDATAMODEL;

/**
 * The copy-files task as owner of its copy worker jobs: active while the executor still holds the
 * task's run id, runnable while the task is also still running.
 */
class CopyAccessContext implements AccessContext {
    private final MaintenanceTaskExecutor rpcChannels;
    private final CursorMaintenanceTask taskDescriptor;

    CopyAccessContext(MaintenanceTaskExecutor rpcChannels, CursorMaintenanceTask taskDescriptor) {
        this.rpcChannels = rpcChannels;
        this.taskDescriptor = taskDescriptor;
    }

    @Override
    public String getTaskId() {
        return taskDescriptor.getTaskDescriptor().getTaskId();
    }

    @Override
    public boolean isActive() {
        // Active only while the executor still holds this run's id.
        return rpcChannels.isTaskActive(taskDescriptor.getTaskRunId());
    }

    @Override
    public boolean isRunnable() {
        // isActive is checked first, so the task state is read only while the run id is held. Any
        // state other than RUNNING makes the task not runnable.
        return isActive() && taskDescriptor.getProgressTracker().getTaskState()
            == MAINTENANCEDATAMODEL.TaskState.State.RUNNING;
    }

    @Override
    public String getDescription() {
        // The task type, a space, then the task id.
        return taskDescriptor.getTaskDescriptor().getTaskType() + " " + getTaskId();
    }
}
