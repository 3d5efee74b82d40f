/*
 * Records one task as it applies to a single target id: when it began, the task id, its type,
 * state and device type. Instances come from the fluent Builder, whose build copies the builder's
 * current values into a new object, or from the no-argument constructor, which leaves every field
 * at its default. The class has no setters, so a built instance keeps the values it was given.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;

public class TaskOnTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    private long beginTimestampMs;
    private String targetId;
    private String taskId;
    private TaskInfo.TaskType type;
    private TaskInfo.TaskState state;
    private MakeDeviceSettings.DeviceType deviceType;

    /**
     * Each method stores one value and returns the same builder for chaining. Fields never set
     * stay null, or 0 for the timestamp, in the built object.
     */
    public static class Builder {
        private long beginTimestampMs;
        private String targetId;
        private String taskId;
        private TaskInfo.TaskType type;
        private TaskInfo.TaskState state;
        private MakeDeviceSettings.DeviceType deviceType;

        public Builder beginTimestampMs(final long beginTimestampMs) {
            this.beginTimestampMs = beginTimestampMs;
            return this;
        }

        public Builder targetId(final String targetId) {
            this.targetId = targetId;
            return this;
        }

        public Builder taskId(final String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder type(final TaskInfo.TaskType type) {
            this.type = type;
            return this;
        }

        public Builder state(final TaskInfo.TaskState state) {
            this.state = state;
            return this;
        }

        public Builder deviceType(final MakeDeviceSettings.DeviceType deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        /**
         * The builder can be reused; each call yields a separate instance holding the values set
         * so far.
         */
        public TaskOnTarget build() {
            return new TaskOnTarget(this);
        }
    }

    public TaskOnTarget() {
    }

    /**
     * Copies the builder's fields by value into this instance, so changing the builder afterwards
     * does not alter an instance already built.
     */
    public TaskOnTarget(final Builder builder) {
        this.beginTimestampMs = builder.beginTimestampMs;
        this.targetId = builder.targetId;
        this.taskId = builder.taskId;
        this.type = builder.type;
        this.state = builder.state;
        this.deviceType = builder.deviceType;
    }

    public long getBeginTimestampMs() {
        return beginTimestampMs;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskInfo.TaskType getType() {
        return type;
    }

    public TaskInfo.TaskState getState() {
        return state;
    }

    public MakeDeviceSettings.DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Uses the same rule as TaskInfo.isActive: RUNNING or SCHEDULED, and false for a null state.
     */
    public boolean isActive() {
        return state != null && (state == TaskInfo.TaskState.RUNNING || state == TaskInfo.TaskState.SCHEDULED);
    }
}
