/*
 * Holds one task's details for the web console in a serializable bean: its id, parent and child
 * task ids, type, state, priority, timestamps, scope, progress, errors, owner and settings for
 * each kind of task. It is filled through the no-argument constructor and setters. Its derived
 * methods read the fields as they are at the time of the call, so the relevant setters must run
 * first. getTaskStatusGroup maps state, progress and execution problem to a display group;
 * extractGroupIdByGroupType turns that group, the owner type or the task type into a string key.
 * getSingleTargetUuidFromRestrictionLists picks out a lone volume or device id from the scope.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.shared.ErrorDetails;
import com.peldavik.ui.webconsole.shared.SubjectList;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.CopyFileSettings;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TaskInfo implements Serializable {
    /**
     * Serialized instances must carry this same value to deserialize into this class; a mismatch
     * makes Java serialization throw InvalidClassException.
     */
    private static final long serialVersionUID = 3L;

    public static enum TaskType {
        MAKE_DEVICE,
        COPY_FILES,
        MOVE_FILES,
        DELETE_FILES_IN_VOLUMES,
        RECODE_FILES,
        PUSH_DATA,
        PULL_DATA,
        ERASE_VOLUMES,
        REACCOUNT_VOLUMES,
        UPDATE_DATABASE_SCHEMA,
        UPDATE_FILE_SIZES,
        RELEASE_ROLLOUT,
        FSTRIM,
        DRAIN,
        REGENERATE,
        REBALANCE_DATA_DEVICES,
        REBALANCE_METADATA_DEVICES,
        TIERING,
        ENFORCE_PLACEMENT,
        SCRUB,
        CATCH_UP,
        ERASE_SNAPSHOTS,
        CLEANUP,
        RETENTION_CLEANUP,
        CHECK_FILES,
        CONVERT_FILES
    }

    public static enum TaskState {
        QUEUED,
        SCHEDULED,
        RUNNING,
        FINISHED,
        FAILED,
        CANCELED,
        CANCELING
    }

    public static enum TaskPriority {
        VERY_LOW,
        LOW,
        NORMAL,
        HIGH,
        VERY_HIGH
    }

    /**
     * Two groups, FINISHED_WITH_ERRORS and LONG_RUNNING, have no TaskState of the same name;
     * getTaskStatusGroup derives them from progress and executionProblem.
     */
    public static enum TaskStatusGroup {
        FAILED,
        FINISHED_WITH_ERRORS,
        RUNNING,
        LONG_RUNNING,
        SCHEDULED,
        QUEUED,
        CANCELING,
        CANCELED,
        FINISHED;
    }

    public enum OwnerType {
        USER,
        HEALTH_MANAGER
    }

    public enum SchedulingReason {
        ALL_SUBTASKS_TERMINATED,
        NOT_IN_MAINTENANCE_WINDOW,
        HAS_HIGHER_PRIORITY_TASK,
        NUMBER_OF_TASKS_LIMIT,
        NUMBER_OF_INACCESSIBLE_DEVICES_LIMIT,
        PRECONDITION_VIOLATION,
        USER_ACTION
    }

    /**
     * Selects which key extractGroupIdByGroupType returns: the status group, the owner type or the
     * task type.
     */
    public static enum TaskGroupType {
        STATUS,
        OWNER,
        TYPE
    }

    private String taskId;
    private String superTaskId;
    private List<String> subTaskIdList;
    private TaskType taskType;
    private TaskState taskState;
    private TaskPriority taskPriority;
    /**
     * The four long time fields are milliseconds and stay 0 until set.
     */
    private long submissionTimestampMs;
    private long totalRuntimeMs;
    private long beginTimestampMs;
    private long endTimestampMs;
    /**
     * hasExecutionProblems treats null and an empty string alike, as no error.
     */
    @Nullable
    private String errorMessage;
    private String comment;
    /**
     * Null or empty leaves getSingleTargetUuidFromRestrictionLists with no target, so it returns
     * an empty string.
     */
    private List<SubjectList> scope;
    private Progress progress;
    private List<Performance> performanceList;
    private List<ErrorDetails> errorDetails;
    private List<SchedulingReason> schedulingReasons;
    private OwnerType ownerType;
    private String ownerName;
    private List<MakeDeviceSettings> makeDeviceSettings;
    private CopyFileSettings copyFileSettings;
    private DeleteFileSettings deleteFileSettings;
    /**
     * A non-null value on a RUNNING task makes getTaskStatusGroup report LONG_RUNNING and makes
     * hasExecutionProblems true.
     */
    private ExecutionProblem executionProblem;

    public TaskInfo() {
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public void setTaskState(TaskState taskState) {
        this.taskState = taskState;
    }

    public TaskPriority getTaskPriority() {
        return taskPriority;
    }

    public void setTaskPriority(TaskPriority taskPriority) {
        this.taskPriority = taskPriority;
    }

    public long getSubmissionTimestampMs() {
        return submissionTimestampMs;
    }

    public void setSubmissionTimestampMs(long submissionTimestampMs) {
        this.submissionTimestampMs = submissionTimestampMs;
    }

    public long getTotalRuntimeMs() {
        return totalRuntimeMs;
    }

    public void setTotalRuntimeMs(long totalRuntimeMs) {
        this.totalRuntimeMs = totalRuntimeMs;
    }

    public long getBeginTimestampMs() {
        return beginTimestampMs;
    }

    public void setBeginTimestampMs(long beginTimestampMs) {
        this.beginTimestampMs = beginTimestampMs;
    }

    public long getEndTimestampMs() {
        return endTimestampMs;
    }

    public void setEndTimestampMs(long endTimestampMs) {
        this.endTimestampMs = endTimestampMs;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSuperTaskId() {
        return superTaskId;
    }

    public void setSuperTaskId(String superTaskId) {
        this.superTaskId = superTaskId;
    }

    public List<String> getSubTaskIdList() {
        return subTaskIdList;
    }

    public void setSubTaskIdList(List<String> subTaskIdList) {
        this.subTaskIdList = subTaskIdList;
    }

    public Progress getProgress() {
        return progress;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    public List<SubjectList> getScope() {
        return scope;
    }

    public void setScope(List<SubjectList> scope) {
        this.scope = scope;
    }

    public List<Performance> getPerformanceList() {
        return performanceList;
    }

    public void setPerformanceList(List<Performance> performanceList) {
        this.performanceList = performanceList;
    }

    public List<ErrorDetails> getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(List<ErrorDetails> errorDetails) {
        this.errorDetails = errorDetails;
    }

    public List<SchedulingReason> getSchedulingReasons() {
        return schedulingReasons;
    }

    public void setSchedulingreasons(final List<SchedulingReason> schedulingReasons) {
        this.schedulingReasons = schedulingReasons;
    }

    /**
     * Returns the single volume or device id in the scope, or an empty string if there is none,
     * more than one, or both volumes and devices are present.
     */
    public String getSingleTargetUuidFromRestrictionLists() {
        // Ids are pooled across every subject list of each type, so two VOLUME lists of one id
        // each give two volume ids and no single target.
        List<String> volumeIds = Lists.newArrayList();
        List<String> deviceIds = Lists.newArrayList();
        // A null scope short-circuits to an empty string before the loop runs.
        if (scope == null) {
            return "";
        }

        for (SubjectList subjectList : scope) {
            final List<String> subjectIds = subjectList.getSubjectIds();
            // Lists of other types, and null or empty id lists, add nothing. addAll keeps
            // duplicates, so a volume id listed twice counts as two ids.
            if (subjectList.getType() == SubjectList.Type.DEVICE && subjectIds != null && !subjectIds.isEmpty()) {
                deviceIds.addAll(subjectList.getSubjectIds());
            }
            if (subjectList.getType() == SubjectList.Type.VOLUME && subjectIds != null && !subjectIds.isEmpty()) {
                volumeIds.addAll(subjectList.getSubjectIds());
            }
        }

        final boolean hasVolumeIds = volumeIds != null && !volumeIds.isEmpty();
        final boolean hasDeviceIds = deviceIds != null && !deviceIds.isEmpty();
        final boolean hasVolumeAndDeviceIds = hasVolumeIds && hasDeviceIds;

        // Worked cases: VOLUME [v1] plus an empty DEVICE list gives "v1". VOLUME [v1] plus DEVICE
        // [d1] gives "". VOLUME [v1, v2] gives "" because the size is not 1.
        if (hasVolumeAndDeviceIds) {
            return "";
        } else if (hasVolumeIds && volumeIds.size() == 1) {
            return volumeIds.get(0);
        } else if (hasDeviceIds && deviceIds.size() == 1) {
            return String.valueOf(deviceIds.get(0));
        } else {
            return "";
        }
    }

    /**
     * A null owner type reads as USER. The field has no plain getter, so this default is what
     * callers and the OWNER group key see.
     */
    public OwnerType getOwnerTypeOrDefault() {
        return ownerType == null ? OwnerType.USER : ownerType;
    }

    public void setOwnerType(OwnerType ownerType) {
        this.ownerType = ownerType;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(final String ownerName) {
        this.ownerName = ownerName;
    }

    @Nullable
    public List<MakeDeviceSettings> getMakeDeviceSettings() {
        return makeDeviceSettings;
    }

    public void setMakeDeviceSettings(final List<MakeDeviceSettings> makeDeviceSettings) {
        this.makeDeviceSettings = makeDeviceSettings;
    }

    public CopyFileSettings getCopyFileSettings() {
        return copyFileSettings;
    }

    public void setCopyFileSettings(CopyFileSettings copyFileSettings) {
        this.copyFileSettings = copyFileSettings;
    }

    public ExecutionProblem getExecutionProblem() {
        return executionProblem;
    }

    public void setExecutionProblem(ExecutionProblem executionProblem) {
        this.executionProblem = executionProblem;
    }

    public DeleteFileSettings getDeleteFileSettings() {
        return deleteFileSettings;
    }

    public void setDeleteFileSettings(DeleteFileSettings deleteFileSettings) {
        this.deleteFileSettings = deleteFileSettings;
    }

    /**
     * Whether a running task reports an execution problem, an error or failed subject operations.
     */
    public boolean hasExecutionProblems() {
        // Only a RUNNING task qualifies; any one of the four signals is enough. A RUNNING task
        // whose progress reports a failed subject operation returns true. A FINISHED or FAILED
        // task returns false whatever its errors.
        return taskState == TaskState.RUNNING &&
                (executionProblem != null
                || !Strings.isNullOrEmpty(errorMessage)
                || (errorDetails != null && !errorDetails.isEmpty())
                || (progress != null && !progress.getAreAllSubjectOperationsOk()));
    }

    /**
     * A null taskState makes the switch throw NullPointerException. Only FINISHED and RUNNING look
     * past the state.
     */
    public TaskStatusGroup getTaskStatusGroup() {
        switch (taskState) {
            case CANCELED:
                return TaskStatusGroup.CANCELED;
            case CANCELING:
                return TaskStatusGroup.CANCELING;
            case FAILED:
                return TaskStatusGroup.FAILED;
            // FINISHED reads progress only when present, like hasExecutionProblems.
            case FINISHED:
                // A null progress counts as success, so a FINISHED task with no progress groups as
                // FINISHED.
                if (getProgress() != null && !getProgress().getAreAllSubjectOperationsOk()) {
                    return TaskStatusGroup.FINISHED_WITH_ERRORS;
                } else {
                    return TaskStatusGroup.FINISHED;
                }
            case RUNNING:
                // Only executionProblem affects this choice. An error message, error details or
                // failed progress on a RUNNING task still leave it in RUNNING.
                if (executionProblem != null) {
                    return TaskStatusGroup.LONG_RUNNING;
                } else {
                    return TaskStatusGroup.RUNNING;
                }
            case SCHEDULED:
                return TaskStatusGroup.SCHEDULED;
            case QUEUED:
                return TaskStatusGroup.QUEUED;
            // Every current TaskState constant has a case above, so this is reached only if a
            // constant is added without a matching case.
            default:
                throw new IllegalStateException("Unknown task state: " + taskState);
        }
    }

    /**
     * Returns the enum constant's name as the key. For example, STATUS on a FINISHED task whose
     * progress reports failed operations gives "FINISHED_WITH_ERRORS". A null argument, or TYPE
     * with a null taskType, throws NullPointerException.
     */
    @Nonnull
    public String extractGroupIdByGroupType(TaskGroupType taskGroupType) {
        switch(taskGroupType) {
            case STATUS:
                return getTaskStatusGroup().name();
            case OWNER:
                return getOwnerTypeOrDefault().name();
            case TYPE:
                return getTaskType().name();
        }
        // Each current TaskGroupType returns inside the switch, so this throw is reached only for
        // a constant added later.
        throw new IllegalStateException("Unknown task group type: " + taskGroupType);
    }

    /**
     * SCHEDULED counts as both active and waiting. RUNNING is only active, and QUEUED is only
     * waiting.
     */
    public boolean isActive() {
        return taskState != null && (taskState == TaskState.RUNNING || taskState == TaskState.SCHEDULED);
    }

    public boolean isWaiting() {
        return taskState != null && (taskState == TaskState.QUEUED || taskState == TaskState.SCHEDULED);
    }

    /**
     * Only COPY_FILES and MOVE_FILES qualify; a null taskType gives false.
     */
    public boolean isDataMoverTask() {
        return (TaskType.COPY_FILES == taskType || TaskType.MOVE_FILES == taskType);
    }
}
