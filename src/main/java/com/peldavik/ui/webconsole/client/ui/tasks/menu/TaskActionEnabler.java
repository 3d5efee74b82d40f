/*
 * Works out which task actions (cancel, retry, resume) a menu should offer for one or more
 * selected tasks. getEnabler ORs flags across the selection, so an action is enabled when at least
 * one selected task qualifies. For example, one FAILED and one CANCELED task give cancel, retry
 * and resume all true. A null or empty id set leaves every flag false.
 */
package com.peldavik.ui.webconsole.client.ui.tasks.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.tasks.Performance;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.Map;
import java.util.Set;

public class TaskActionEnabler {

    private boolean hasCancelSelection;
    private boolean hasRetrySelection;
    private boolean hasResumeSelection;
    private boolean hasSingleErrorSelection;

    public TaskActionEnabler(boolean hasCancelSelection, boolean hasRetrySelection,
                                    boolean hasResumeSelection, boolean hasSingleErrorSelection) {
        this.hasCancelSelection = hasCancelSelection;
        this.hasRetrySelection = hasRetrySelection;
        this.hasResumeSelection = hasResumeSelection;
        this.hasSingleErrorSelection = hasSingleErrorSelection;
    }

    public boolean hasCancelSelection() {
        return hasCancelSelection;
    }

    public boolean hasRetrySelection() {
        return hasRetrySelection;
    }

    public boolean hasResumeSelection() {
        return hasResumeSelection;
    }

    public boolean hasSingleErrorSelection() {
        return hasSingleErrorSelection;
    }

    public static final TaskActionEnabler getEnabler(String taskId, TaskInfo info) {
        Set<String> taskIds = Sets.newHashSet();
        Map<String, TaskInfo> tasksById = Maps.newHashMap();
        // A null or empty id yields an empty selection, so every flag comes back false.
        if(! Strings.isNullOrEmpty(taskId)) {
            taskIds.add(taskId);
            tasksById.put(taskId, info);
        }
        return getEnabler(taskIds, tasksById);
    }

    /**
     * When taskIds is non-empty, tasksById must be non-null. Ids with no entry in the map are
     * skipped rather than counted.
     */
    public static TaskActionEnabler getEnabler(Set<String> taskIds, Map<String, TaskInfo> tasksById) {
        boolean hasCancel = false, hasRetry = false, hasResume = false, hasSuperTaskError = false;
        if (taskIds != null && !taskIds.isEmpty()) {
            for (String taskId : taskIds) {
                TaskInfo info = tasksById.get(taskId);
                if (info == null) {
                    continue;
                }
                if (canBeCancelled(info.getTaskStatusGroup())) {
                    hasCancel = true;
                }
                if (canBeRetried(info.getTaskStatusGroup())) {
                    hasRetry = true;
                }
                if (canBeResumed(info.getTaskStatusGroup())) {
                    hasResume = true;
                }
                // Reported through hasSingleErrorSelection, which is true if any selected task is
                // a super task with errors.
                if (isSuperTaskWithErrors(info)) {
                    hasSuperTaskError = true;
                }
            }
        }
        return new TaskActionEnabler(hasCancel, hasRetry, hasResume, hasSuperTaskError);
    }

    private static boolean isSuperTaskWithErrors(TaskInfo info) {
        // A task counts as a super task when its sub-task id list is non-empty. A null performance
        // list gives false.
        boolean isSuperTask = info.getSubTaskIdList() != null && !info.getSubTaskIdList().isEmpty();
        if(isSuperTask && info.getPerformanceList() != null ) {
            for (Performance performance: info.getPerformanceList()) {
                // One performance entry with an error count above zero is enough to return true.
                if(performance.getError() > 0){
                    return true;
                }
            }
        }
        return false;
    }



    public static final boolean canBeCancelled(final TaskInfo.TaskStatusGroup status) {
        // FAILED and FINISHED_WITH_ERRORS are both cancellable and retriable, so such a task
        // enables both actions.
        return status == TaskInfo.TaskStatusGroup.FAILED || status == TaskInfo.TaskStatusGroup.FINISHED_WITH_ERRORS
                || status == TaskInfo.TaskStatusGroup.RUNNING || status == TaskInfo.TaskStatusGroup.LONG_RUNNING
                || status == TaskInfo.TaskStatusGroup.QUEUED || status == TaskInfo.TaskStatusGroup.SCHEDULED;
    }

    public static boolean canBeResumed(final TaskInfo.TaskStatusGroup taskStatusGroup) {
        // Only CANCELED tasks can be resumed.
        return taskStatusGroup == TaskInfo.TaskStatusGroup.CANCELED;
    }

    public static boolean canBeRetried(final TaskInfo.TaskStatusGroup taskStatusGroup) {
        return taskStatusGroup == TaskInfo.TaskStatusGroup.FAILED || taskStatusGroup == TaskInfo.TaskStatusGroup.FINISHED_WITH_ERRORS;
    }
}
