/*
 * Describes a task-list query as a serializable value: ordering, root-only and processing-only
 * flags, a count limit, a start key, a parent id, task types, a state and task ids. Values are
 * gathered on the nested Builder, copied field by field into the request by build, and can be
 * pulled back out with toBuilder to derive a changed query. Lists are passed by reference at every
 * step, so the request, its builder and the caller can end up holding the same list object.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GetTaskListRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean oldestTasksFirst;
    private boolean onlyRoots;
    private boolean onlyProcessing;
    private int taskCountLimit;
    private String startAtKey;
    private String byParentTaskId;
    private List<TaskInfo.TaskType> taskTypes;
    private TaskInfo.TaskState taskState;
    private List<String> taskId;

    public static class Builder {
        private boolean oldestTasksFirst;
        private boolean onlyRoots;
        private boolean onlyProcessing;
        /**
         * Defaults to 0 when never set; the shown code applies no range check, so a negative value
         * passes through unchanged.
         */
        private int taskCountLimit;
        private String startAtKey;
        private String byParentTaskId;
        private List<TaskInfo.TaskType> taskTypes;
        private TaskInfo.TaskState taskState;
        private List<String> taskId;

        public Builder oldestTasksFirst(boolean oldestTasksFirst) {
            this.oldestTasksFirst = oldestTasksFirst;
            return this;
        }

        public Builder onlyRoots(boolean onlyRoots) {
            this.onlyRoots = onlyRoots;
            return this;
        }

        public Builder onlyProcessing(boolean onlyProcessing) {
            this.onlyProcessing = onlyProcessing;
            return this;
        }

        public Builder taskCountLimit(int taskCountLimit) {
            this.taskCountLimit = taskCountLimit;
            return this;
        }

        public Builder startAtKey(String startAtKey) {
            this.startAtKey = startAtKey;
            return this;
        }

        public Builder byParentTaskId(String byParentTaskId) {
            this.byParentTaskId = byParentTaskId;
            return this;
        }

        /**
         * Replaces the held list with the caller's own object, dropping any types added earlier
         * through addAllTaskTypes.
         */
        public Builder taskTypes(List<TaskInfo.TaskType> taskTypes) {
            this.taskTypes = taskTypes;
            return this;
        }

        /**
         * Creates an ArrayList on first use, then appends. If a list was set through taskTypes,
         * the types go into that same object, so the caller's list grows too. A null collection
         * makes addAll throw NullPointerException.
         */
        public Builder addAllTaskTypes(Collection<TaskInfo.TaskType> taskTypes) {
            if (this.taskTypes == null) {
                this.taskTypes = new ArrayList<>();
            }
            this.taskTypes.addAll(taskTypes);
            return this;
        }

        public Builder taskState(TaskInfo.TaskState taskState) {
            this.taskState = taskState;
            return this;
        }

        /**
         * Stores the caller's list itself, so later changes to it show through in the built
         * request.
         */
        public Builder taskId(List<String> taskId) {
            this.taskId = taskId;
            return this;
        }

        public GetTaskListRequest build() {
            return new GetTaskListRequest(this);
        }
    }

    /**
     * All fields keep Java defaults here: flags false, limit 0, references null.
     */
    public GetTaskListRequest() {
    }

    private GetTaskListRequest(Builder builder) {
        oldestTasksFirst = builder.oldestTasksFirst;
        onlyRoots = builder.onlyRoots;
        onlyProcessing = builder.onlyProcessing;
        taskCountLimit = builder.taskCountLimit;
        startAtKey = builder.startAtKey;
        byParentTaskId = builder.byParentTaskId;
        taskId = builder.taskId;
        taskTypes = builder.taskTypes;
        taskState = builder.taskState;
    }

    public boolean isOldestTasksFirst() {
        return oldestTasksFirst;
    }

    public boolean isOnlyRoots() {
        return onlyRoots;
    }

    public boolean isOnlyProcessing() {
        return onlyProcessing;
    }

    public int getTaskCountLimit() {
        return taskCountLimit;
    }

    public String getStartAtKey() {
        return startAtKey;
    }

    public String getByParentTaskId() {
        return byParentTaskId;
    }

    public List<String> getTaskId() {
        return taskId;
    }

    public List<TaskInfo.TaskType> getTaskTypes() {
        return taskTypes;
    }

    public TaskInfo.TaskState getTaskState() {
        return taskState;
    }

    /**
     * Rebuilds a Builder from the current values, so a query can be adjusted. For example,
     * toBuilder().taskCountLimit(50).build() yields a request that differs only in that limit. The
     * taskId and taskTypes lists are handed over by reference, so addAllTaskTypes on the returned
     * builder appends into this request's list.
     */
    public Builder toBuilder() {
        return new Builder()
            .oldestTasksFirst(oldestTasksFirst)
            .onlyRoots(onlyRoots)
            .onlyProcessing(onlyProcessing)
            .taskCountLimit(taskCountLimit)
            .startAtKey(startAtKey)
            .byParentTaskId(byParentTaskId)
            .taskId(taskId)
            .taskTypes(taskTypes)
            .taskState(taskState);
    }
}
