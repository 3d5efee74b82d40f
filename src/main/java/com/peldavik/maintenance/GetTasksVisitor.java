/*
 * Visits stored task records and adds, to a response builder shared with the caller, the info of
 * each record that passes two optional checks: the owner filter and the requested task types.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.systemstate.TaskVisitor;

import java.util.EnumSet;

/**
 * Adds every visited task the caller may see (record filter) and asked for (task types) to the
 * GetTasks response.
 */
class GetTasksVisitor implements TaskVisitor {
    final MaintenanceApiImpl outerFactory;
    final MAINTENANCEAPI.GetTasksRequest request;
    final MAINTENANCEAPI.GetTasksResponse.Builder response;
    final EnumSet<MAINTENANCEAPI.TaskType> taskTypeFilter;
    final RecordFilter filter;
    final SystemState state;

    GetTasksVisitor(
            MaintenanceApiImpl outerFactory,
            MAINTENANCEAPI.GetTasksRequest request,
            MAINTENANCEAPI.GetTasksResponse.Builder response,
            EnumSet<MAINTENANCEAPI.TaskType> taskTypeFilter,
            RecordFilter filter,
            SystemState state) {
        this.outerFactory = outerFactory;
        this.request = request;
        this.response = response;
        this.taskTypeFilter = taskTypeFilter;
        this.filter = filter;
        this.state = state;
    }

    @Override
    public boolean accept(TaskRecord taskRecord) {
        // A null filter lets every record through; otherwise a record the principal may not see is
        // skipped.
        if (filter != null && !filter.matches(taskRecord)) {
            return false;
        }
        // The record's type is converted to the API task type first, because the set holds API
        // enum values; a null set accepts every type.
        if (taskTypeFilter != null && !taskTypeFilter.contains(MaintenanceApiImpl.toApiTaskType(taskRecord))) {
            return false;
        }
        response.addTask(outerFactory.taskHelper.toTaskInfo(taskRecord));
        // False is returned whether or not the task was added, so the return value never depends
        // on the filters.
        return false;
    }
}
