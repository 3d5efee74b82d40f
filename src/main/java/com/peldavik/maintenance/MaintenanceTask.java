/*
 * Base record of a running maintenance task: its descriptor, its progress recorder and a run id.
 * getTaskState assembles a TaskState snapshot from the descriptor, the recorder's current state
 * and progress, and getContinuationCursor. That cursor is empty here and is overridden by
 * cursor-based subclasses.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.f.volumeprogress.TaskProgressRecorder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;

public class MaintenanceTask {

    public MaintenanceTask(
                MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor,
                TaskProgressRecorder progressTracker) {
        super();
        this.taskDescriptor = taskDescriptor;
        this.progressTracker = progressTracker;
        // createTaskId appends a process-wide counter, so two tasks built from the same descriptor
        // get different run ids. The descriptor's task id must not contain '-' for the resulting
        // id to be valid.
        taskRunId = MaintenanceTaskExecutor.createTaskId(taskDescriptor.getTaskId());
    }

    public String getTaskRunId() {
        return taskRunId;
    }

    public MAINTENANCEDATAMODEL.TaskDescriptor getTaskDescriptor() {
        return taskDescriptor;
    }

    public TaskProgressRecorder getProgressTracker() {
        return progressTracker;
    }

    public ByteString getContinuationCursor() {
        return ByteString.EMPTY;
    }

    public MAINTENANCEDATAMODEL.TaskState getTaskState() {
        return MAINTENANCEDATAMODEL.TaskState.newBuilder().setTask(
            taskDescriptor)
            .setTaskState(progressTracker.getTaskState())
            .setProgress(progressTracker.fillProgress())
            .setContinuationCursor(getContinuationCursor())
            .build();
    }

    private final MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor;
    private final TaskProgressRecorder progressTracker;
    private final String taskRunId;
}
