package com.peldavik.registry.database.maintenance;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.systemstate.TaskRecord;

import java.util.List;

/**
 * The scraper's fourth handler: a task asked to stop that runs at no target has nobody to ask,
 * so it is ended here (a preempted task goes back to the queue, any other ends canceled).
 */
public class Settings implements TaskHandler {
    private static final String settingsQualifier = "handler=Settings";

    @Override
    public String getMetricQualifier() {
        return settingsQualifier;
    }

    @Override
    public boolean isEligible(TaskRecord entry) {
        return (entry.getTaskState() == State.CANCELING || entry.getTaskState() == State.PREEMPTING)
                && !entry.hasRunningTarget();
    }

    @Override
    public void handleTasks(List taskIds) throws ErrorResponseException {
        try (CacheTransaction view = SystemStateProvider.getSystemStateView()) {
            for (TaskId taskId : (List<TaskId>) taskIds) {
                MaintenanceTask entry = view.getTask(taskId);
                if (entry != null && isEligible(entry)) {
                    view.persist(entry, entry.cancel(null));
                }
            }
            view.commit();
        }
    }
}
