/*
 * Gathers, under one root task id, a SubTaskInformation entry for each subtask and a separate list
 * of full TaskInfo records for problematic tasks. Both lists are built one element at a time on
 * the nested Builder and handed to the summary by reference.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class SubTasksSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    private String rootTaskId;
    private List<SubTaskInformation> subTaskInformations;
    /**
     * Filled separately from subTaskInformations; the shown code does not cross-check it against
     * their hasProblems flags.
     */
    private List<TaskInfo> problematicTasks;

    public static class Builder {
        private String rootTaskId;
        private List<SubTaskInformation> subTaskInformations;
        private List<TaskInfo> problematicTasks;

        public Builder rootTaskId(String rootTaskId) {
            this.rootTaskId = rootTaskId;
            return this;
        }

        /**
         * Creates a Guava ArrayList on the first call and appends. With no calls the list stays
         * null rather than empty, so readers of getSubTaskInformations must handle null.
         */
        public Builder addSubTaskInformation(SubTaskInformation subTaskInformation) {
            if (this.subTaskInformations == null) {
                this.subTaskInformations = Lists.newArrayList();
            }
            this.subTaskInformations.add(subTaskInformation);
            return this;
        }

        public Builder addProblematicTask(TaskInfo problematicTask) {
            if (this.problematicTasks == null) {
                this.problematicTasks = Lists.newArrayList();
            }
            this.problematicTasks.add(problematicTask);
            return this;
        }

        public SubTasksSummary build() {
            return new SubTasksSummary(this);
        }
    }

    @Deprecated
    public SubTasksSummary() {
    }

    public SubTasksSummary(Builder builder) {
        this.rootTaskId = builder.rootTaskId;
        this.subTaskInformations = builder.subTaskInformations;
        this.problematicTasks = builder.problematicTasks;
    }

    public String getRootTaskId() {
        return rootTaskId;
    }

    public List<SubTaskInformation> getSubTaskInformations() {
        return subTaskInformations;
    }

    public List<TaskInfo> getProblematicTasks() {
        return problematicTasks;
    }
}
