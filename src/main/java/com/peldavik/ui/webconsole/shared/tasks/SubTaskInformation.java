/*
 * Summarizes one subtask as a task id, a state and a problem flag, in a serializable value built
 * through the nested Builder and read through getters; SubTasksSummary collects these.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;

public class SubTaskInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private String taskId;
    private TaskInfo.TaskState state;
    /**
     * False unless the builder set it. The shown code does not derive it from the state.
     */
    private boolean hasProblems;

    public static class Builder {
        private String taskId;
        private TaskInfo.TaskState state;
        private boolean hasProblems;

        public Builder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder state(TaskInfo.TaskState state) {
            this.state = state;
            return this;
        }

        public Builder hasProblems(boolean hasProblems) {
            this.hasProblems = hasProblems;
            return this;
        }

        public SubTaskInformation build() {
            return new SubTaskInformation(this);
        }
    }

    /**
     * Leaves taskId and state null and hasProblems false.
     */
    public SubTaskInformation() {
    }

    public SubTaskInformation(Builder builder) {
        taskId = builder.taskId;
        state = builder.state;
        hasProblems = builder.hasProblems;
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskInfo.TaskState getState() {
        return state;
    }

    public boolean hasProblems() {
        return hasProblems;
    }
}
