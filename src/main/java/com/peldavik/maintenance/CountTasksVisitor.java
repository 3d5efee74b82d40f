/*
 * Tallies visited tasks by their API task state into two caller-owned maps, with one TaskCount
 * builder per state. Copy-files tasks go to the data mover map. The caller supplies both maps and
 * reads the builders after the visit.
 */
package com.peldavik.maintenance;

import com.peldavik.maintenance.progress.TaskProgressInterpreter;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskVisitor;

import java.util.Map;

/**
 * Counts the visited tasks by API task state, and how many of them have problems; copy-files
 * (data mover) tasks are counted apart. Tasks the filter rejects are not counted.
 */
class CountTasksVisitor implements TaskVisitor {

    final MaintenanceApiImpl api;
    private final RecordFilter filter;
    private final MAINTENANCEAPI.GetTaskCountRequest request;
    // API task state -> TaskCount builder
    private final Map taskCounts;
    private final Map dataMoverTaskCounts;

    CountTasksVisitor(MaintenanceApiImpl api, RecordFilter filter,
            MAINTENANCEAPI.GetTaskCountRequest request, Map taskCounts, Map dataMoverTaskCounts) {
        this.api = api;
        this.filter = filter;
        this.request = request;
        this.taskCounts = taskCounts;
        this.dataMoverTaskCounts = dataMoverTaskCounts;
    }

    @Override
    public boolean accept(TaskRecord task) {
        if (filter != null && !filter.matches(task)) {
            return false;
        }
        final boolean dataMover = task.getTaskType() == TaskType.COPY_FILES
                || task.getTaskType() == TaskType.COPY_FILES_BATCH;
        final Map counts = dataMover ? dataMoverTaskCounts : taskCounts;
        final MAINTENANCEAPI.TaskState state = MaintenanceApiImpl.toTaskState(task.getTaskState());
        MAINTENANCEAPI.GetTaskCountResponse.TaskCount.Builder count =
                (MAINTENANCEAPI.GetTaskCountResponse.TaskCount.Builder) counts.get(state);
        // A builder is created on the first task of a state, so states without tasks have no entry
        // in the map.
        if (count == null) {
            count = MAINTENANCEAPI.GetTaskCountResponse.TaskCount.newBuilder().setTaskState(state);
            counts.put(state, count);
        }
        // Each counted task adds one to taskCount, plus one to taskWithErrorCount if it has
        // problems; three running tasks, one with problems, give 3 and 1.
        count.setTaskCount(count.getTaskCount() + 1);
        if (TaskProgressInterpreter.hasProblems(task)) {
            count.setTaskWithErrorCount(count.getTaskWithErrorCount() + 1);
        }
        // Returns false whether the task was counted or skipped by the filter, so the result does
        // not tell the two apart.
        return false;
    }
}
