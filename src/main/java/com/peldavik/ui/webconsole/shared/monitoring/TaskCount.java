package com.peldavik.ui.webconsole.shared.monitoring;

import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.io.Serializable;

/**
 * Task totals for a single TaskState; taskWithErrorCount counts the tasks in that state that have
 * errors.
 */
public class TaskCount implements Serializable {
    private static final long serialVersionUID = 1L;

    private TaskInfo.TaskState taskState;
    private int taskCount;
    private int taskWithErrorCount;

    @Deprecated
    public TaskCount() {
    }

    /**
     * Neither count is validated, so taskWithErrorCount may exceed count or be negative.
     */
    public TaskCount(TaskInfo.TaskState taskState, int count, int taskWithErrorCount) {
        this.taskState = taskState;
        this.taskCount = count;
        this.taskWithErrorCount = taskWithErrorCount;
    }

    /**
     * @return the {@link TaskInfo.TaskState}
     */
    public TaskInfo.TaskState getTaskState() {
        return taskState;
    }

    /**
     * @return the number of tasks count in the state that is
     *         <code> taskState </code>
     */
    public int getTaskCount() {
        return taskCount;
    }

    /**
     * @return the number of tasks with errors count in the state that is
     *         <code> taskState </code>
     */
    public int getTaskWithErrorCount() {
        return taskWithErrorCount;
    }

    /**
     * @return <code>true</code> when the error count is at least one,
     *         <code>false</code> otherwise
     */
    public boolean hasErrors() {
        return taskWithErrorCount > 0;
    }

}
