/*
 * Builds the API TaskInfo view of a stored task record: identity, state, scope lists, progress
 * summary, owner, priority, scheduling reason, error details, timestamps and type-specific
 * settings. The interpreter overrides forward to the interpreter that
 * TaskProgressInterpreter.forTaskType returns for the task's type, so one mapper serves all task
 * types. buildProgress combines ProgressEstimate, the performance metrics and the interpreter's
 * status message into the summary, including an ETA for running tasks. The enum converters throw
 * ErrorResponseException with INVALID_ARGUMENTS for any value they do not map, and SneakyThrows
 * lets that exception propagate without a throws clause.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.peldavik.maintenance.MaintenanceApiImpl;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MAINTENANCEAPI.SubjectList;
import com.peldavik.proto.MAINTENANCEAPI.SubjectList.Type;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.ErrorDetails;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.Performance;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.Progress;
import com.peldavik.proto.MAINTENANCEAPI.TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.MakeDeviceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.ReleaseRolloutSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.maintenance.TaskScraper;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Maps TaskRecord to API TaskInfo.
 */
public class TaskInfoMapper extends TaskProgressInterpreter {
    /**
     * Description of the single error-details entry that lists lost sub-tasks.
     */
    private static final String subTaskFailureMessage = "Sub tasks failed:";

    /**
     * Each override forwards to the type-specific interpreter, which is looked up again on every
     * call.
     */
    @Override
    long getFileErrorCount(TaskRecord task) {
        return getProcessor(task).getFileErrorCount(task);
    }

    @Override
    long getVolumeErrorCount(TaskRecord task) {
        return getProcessor(task).getVolumeErrorCount(task);
    }

    @Override
    Collection<MAINTENANCEAPI.TaskInfo.ErrorDetails> getExtraPerformances(TaskRecord task) {
        return getProcessor(task).getExtraPerformances(task);
    }

    @Override
    Collection<MAINTENANCEAPI.TaskInfo.Performance> getPerformances(TaskRecord task) {
        return getProcessor(task).getPerformances(task);
    }

    /**
     * Returns the builder without building it, leaving the caller to finish it.
     */
    public MAINTENANCEAPI.TaskInfo.Builder toTaskInfo(TaskRecord task) {
        final long elapsedTimeMs = task.getTotalRuntimeMs();
        final MAINTENANCEAPI.TaskState apiState = MaintenanceApiImpl.toTaskState(task.getTaskState());
        // Performances are fetched once and shared, so the ETA in the progress summary and the
        // listed performances come from the same metrics.
        final Collection<MAINTENANCEAPI.TaskInfo.Performance> apiPerformances = getPerformances(task);
        MAINTENANCEAPI.TaskInfo.Builder builder = MAINTENANCEAPI.TaskInfo.newBuilder()
                .setTaskId(String.valueOf(task.getId()))
                .setTaskType(MaintenanceApiImpl.toApiTaskType(task))
                .setTaskState(apiState)
                .addAllScope(buildSubjectScopes(task))
                .setProgressSummary(buildProgress(task, elapsedTimeMs, apiPerformances))
                .setOwnerType(toOwnerType(task.getOwnerType()))
                .addAllPerformance(apiPerformances);

        // An empty owner name leaves the field unset.
        if (!task.getOwnerNameBytes().isEmpty()) {
            builder.setOwnerNameBytes(task.getOwnerNameBytes());
        }

        builder.setTaskPriority(MaintenanceApiImpl.toTaskPriority(task.getTaskPriority()));

        MAINTENANCEDATAMODEL.PersistentTaskState.SchedulingReason schedulingReason = task.getLatestSchedulingReason();
        // Only the latest scheduling reason is added, and none when the record has none.
        if (schedulingReason != null) {
            builder.addSchedulingReason(toSchedulingReason(schedulingReason));
        }

        // A super task with lost sub tasks reports those instead of its own error details.
        if (task.isRootTask() && task.hasSubTasks()
                && task.getTaskProgress().getSuperTaskProgress().getTaskLostCount() > 0) {
            builder.addErrorDetails(MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                    .setDescription(subTaskFailureMessage)
                    .addAllItem(task.getTaskProgress().getSuperTaskProgress().getTaskLostList())
                    .build());
        } else {
            // Otherwise the interpreter's own error details are added.
            builder.addAllErrorDetails(getExtraPerformances(task));
        }

        if (apiState == MAINTENANCEAPI.TaskState.FAILED) {
            // The brief error message is set only when the mapped API state is FAILED.
            builder.setBriefErrorMessage(task.getTaskProgress().getErrorMessage());
        }

        if (!task.isRootTask()) {
            // Only non-root tasks carry a super task id.
            builder.setSuperTaskId(task.getId().getSuperTaskId().toString());
        }
        // Zero or negative times are left unset rather than reported as 0; the same rule applies
        // to runtime, begin time and end time below.
        if (task.getSubmissionTimeMs() > 0) {
            builder.setSubmissionTimestampMs(task.getSubmissionTimeMs());
        }
        final long totalRuntimeMs = task.getTotalRuntimeMs();
        if (totalRuntimeMs > 0) {
            builder.setTotalRuntimeMs(totalRuntimeMs);
        }
        if (task.getBeginTimestampMs() > 0) {
            builder.setBeginTimestampMs(task.getBeginTimestampMs());
        }
        if (task.getEndTimestampMs() > 0) {
            builder.setEndTimestampMs(task.getEndTimestampMs());
        }

        // Each pair of related task types adds its matching settings block; other types add none.
        if (task.getTaskType() == MAINTENANCEDATAMODEL.TaskType.MAKE_DEVICES ||
                task.getTaskType() == MAINTENANCEDATAMODEL.TaskType.MAKE_DEVICE) {
            builder.addAllMakeDeviceSettings(MaintenanceApiImpl.toApiMakeDeviceSettingsList(task.getMakeDeviceSettings()));
        }

        if (task.getTaskType() == MAINTENANCEDATAMODEL.TaskType.COPY_FILES ||
                task.getTaskType() == MAINTENANCEDATAMODEL.TaskType.COPY_FILES_BATCH) {
            builder.setCopyFileSettings(MaintenanceApiImpl.toApiCopyFilesSettings(task.getCopyFilesSettings()));
        }

        if (task.getTaskType() == MAINTENANCEDATAMODEL.TaskType.DELETE_FILES_IN_VOLUME ||
                task.getTaskType() == MAINTENANCEDATAMODEL.TaskType.DELETE_FILES_IN_VOLUMES) {
            builder.setDeleteFilesSettings(MaintenanceApiImpl.toApiDeleteFilesSettings(task.getDeleteFilesSettings()));
        }

        return builder;
    }

    /**
     * Maps each stored reason to the API value of the same name; any other value throws.
     */
    @SneakyThrows
    public static MAINTENANCEAPI.TaskInfo.SchedulingReason toSchedulingReason(
            MAINTENANCEDATAMODEL.PersistentTaskState.SchedulingReason value) {
        switch (value) {
            case ALL_SUBTASKS_TERMINATED:
                return MAINTENANCEAPI.TaskInfo.SchedulingReason.ALL_SUBTASKS_TERMINATED;
            case HAS_HIGHER_PRIORITY_TASK:
                return MAINTENANCEAPI.TaskInfo.SchedulingReason.HAS_HIGHER_PRIORITY_TASK;
            case NOT_IN_MAINTENANCE_WINDOW:
                return MAINTENANCEAPI.TaskInfo.SchedulingReason.NOT_IN_MAINTENANCE_WINDOW;
            case NUMBER_OF_INACCESSIBLE_DEVICES_LIMIT:
                return MAINTENANCEAPI.TaskInfo.SchedulingReason.NUMBER_OF_INACCESSIBLE_DEVICES_LIMIT;
            case NUMBER_OF_TASKS_LIMIT:
                return MAINTENANCEAPI.TaskInfo.SchedulingReason.NUMBER_OF_TASKS_LIMIT;
            case PRECONDITION_VIOLATION:
                return MAINTENANCEAPI.TaskInfo.SchedulingReason.PRECONDITION_VIOLATION;
            case USER_ACTION:
                return MAINTENANCEAPI.TaskInfo.SchedulingReason.USER_ACTION;
            default:
                throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "Unsupported scheduling decision " +
                        "reason: " + value);
        }
    }

    /**
     * Elapsed seconds use integer division, so 1999 ms reports 1 s; both fractions are truncated
     * to five decimal places.
     */
    MAINTENANCEAPI.TaskInfo.Progress buildProgress(TaskRecord task, long elapsedTimeMs,
            Collection<MAINTENANCEAPI.TaskInfo.Performance> performances) {
        final MAINTENANCEAPI.TaskInfo.Progress.Builder builder = MAINTENANCEAPI.TaskInfo.Progress.newBuilder()
                .setTimeElapsedS(elapsedTimeMs / 1000);
        final ProgressEstimate estimate = new ProgressEstimate(task, getProcessor(task));
        builder
                .setSuccessFraction(truncateToFiveDigits(estimate.getSuccessFraction()))
                .setFailureFraction(truncateToFiveDigits(estimate.getFailureFraction()));

        // An ETA is only reported for a running task with usable performance metrics:
        // the longest remaining time of all metrics plus the task query interval.
        boolean shouldIncludeTimeLeft = false;
        long timeLeftEstimateS = 0;
        // A task with no elapsed time gets no ETA, since the flag stays false on this branch.
        if (elapsedTimeMs == 0) {
            timeLeftEstimateS = Long.MAX_VALUE;
        } else if (task.isRunning()) {
            // Only metrics with a total and a positive rate count, and the slowest one sets the
            // ETA; for example, remaining times of 30 s and 120 s give 120 s plus the query
            // interval.
            for (MAINTENANCEAPI.TaskInfo.Performance performance: performances) {
                if (performance.hasTotal() && performance.getPerSecond() > 0.0f) {
                    timeLeftEstimateS = Math.max(timeLeftEstimateS, remainingSeconds(performance));
                    shouldIncludeTimeLeft = true;
                }
            }
            // Grace period for stats that have not been fetched yet.
            timeLeftEstimateS += TaskScraper.TASK_QUERY_INTERVAL.getInS();
        }
        if (shouldIncludeTimeLeft) {
            builder.setEtaS(timeLeftEstimateS);
        }

        // These operation counts are always copied, while the operation list itself is added only
        // when the task has long-running operations.
        builder.setOperationsInFlightCount(task.getTaskProgress().getOperationsInFlightCount())
               .setCurrentLongRunningOperationsCount(task.getTaskProgress().getCurrentLongRunningOperationsCount())
               .setTotalLongRunningOperationsCount(task.getTaskProgress().getTotalLongRunningOperationsCount());
        if (task.hasLongRunningOperations()) {
            builder.addAllLongRunningOperation(task.getTaskProgress().getLongRunningOperationList());
        }

        String message = getProcessor(task).getStatusMessage(task);
        // An empty status message leaves the summary unset.
        if (!message.isEmpty()) {
            builder.setHumanReadableSummary(message);
        }

        // True only when the interpreter finds no problems for the task.
        builder.setAreAllSubjectOperationsOk(!TaskProgressInterpreter.hasProblems(task));
        return builder.build();
    }

    /**
     * Remaining work over the rate, rounded up: total 1000, processed 250 and 100 per second give
     * 7.5, reported as 8; callers must check the asserted preconditions, as buildProgress does.
     */
    static long remainingSeconds(MAINTENANCEAPI.TaskInfo.Performance performance){
        assert performance.hasTotal() : "Performance has no total: " + performance.toString();
        assert performance.getPerSecond() > 0.0f : "Performance's per_second must be > 0, but "
                + "was " + performance.getPerSecond();
        return (long) Math.ceil((performance.getTotal() - performance.getProcessed()) / performance
                .getPerSecond());
    }

    private TaskProgressInterpreter getProcessor(TaskRecord task) {
        return TaskProgressInterpreter.forTaskType(task.getTaskType());
    }

    /**
     * Adds one list for each kind of subject present, in this order: sub-tasks, devices, volumes,
     * one list for each make-device setting, then the rollout service; a task with none of them
     * gets an empty collection.
     */
    private static Collection<MAINTENANCEAPI.SubjectList> buildSubjectScopes(TaskRecord task) {
        Collection<MAINTENANCEAPI.SubjectList> answer = new ArrayList<>();
        if (task.hasSubTasks()) {
            answer.add(MAINTENANCEAPI.SubjectList.newBuilder().setType(MAINTENANCEAPI.SubjectList.Type.TASK)
                    .addAllSubjectId(task.getSubTaskIdList()).build());
        }
        if (!task.getRestrictToDevicesList().isEmpty()) {
            answer.add(MAINTENANCEAPI.SubjectList.newBuilder().setType(MAINTENANCEAPI.SubjectList.Type.DEVICE)
                    .addAllSubjectId(Lists.transform(task.getRestrictToDevicesList(),
                            Functions.toStringFunction()))
                    .build());
        }
        if (!task.getRestrictToVolumesList().isEmpty()) {
            answer.add(MAINTENANCEAPI.SubjectList.newBuilder().setType(MAINTENANCEAPI.SubjectList.Type.VOLUME)
                    .addAllSubjectId(task.getRestrictToVolumesList()).build());
        }
        if (task.hasMakeDeviceSettings()) {
            for (MAINTENANCEDATAMODEL.MakeDeviceSettings s : task.getMakeDeviceSettings()) {
                // The subject id is the service uuid followed directly by the device path, with no
                // separator.
                answer.add(MAINTENANCEAPI.SubjectList.newBuilder()
                        .setType(MAINTENANCEAPI.SubjectList.Type.UNFORMATTED_DEVICE)
                        .addSubjectId(s.getServiceUuid() + s.getDevicePath())
                        .setDeviceType(toDeviceType(s.getDeviceType()))
                        .build());
            }
        }
        if (task.hasReleaseRolloutSettings()) {
            MAINTENANCEDATAMODEL.ReleaseRolloutSettings s = task.getReleaseRolloutSettings();
            answer.add(MAINTENANCEAPI.SubjectList.newBuilder()
                    .setType(MAINTENANCEAPI.SubjectList.Type.SERVICE)
                    .addSubjectId(s.getServiceUuid())
                    .build());
        }
        return answer;
    }

    @SneakyThrows
    private static MAINTENANCEAPI.MakeDeviceSettings.DeviceType toDeviceType(
            MAINTENANCEDATAMODEL.MakeDeviceSettings.DeviceType deviceType) {
        // Every device type without an API counterpart throws instead of returning a default.
        switch (deviceType) {
            case DATA:
                return MAINTENANCEAPI.MakeDeviceSettings.DeviceType.DATA;
            case REGISTRY:
                return MAINTENANCEAPI.MakeDeviceSettings.DeviceType.REGISTRY;
            case METADATA:
                return MAINTENANCEAPI.MakeDeviceSettings.DeviceType.METADATA;
            default:
                throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                        "Unsupported device type: " + deviceType);
        }
    }

    @SneakyThrows
    private static MAINTENANCEAPI.TaskInfo.OwnerType toOwnerType(
            MAINTENANCEDATAMODEL.PersistentTaskState.OwnerType ownerType) {
        // Only USER and HEALTH_MANAGER are mapped; any other owner type throws.
        switch (ownerType) {
            case USER:
                return MAINTENANCEAPI.TaskInfo.OwnerType.USER;
            case HEALTH_MANAGER:
                return MAINTENANCEAPI.TaskInfo.OwnerType.HEALTH_MANAGER;
            default:
                throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                        "Unsupported owner type: " + ownerType);
        }
    }

    static float truncateToFiveDigits(float f) {
        // Scales by 100000, truncates toward zero with the int cast and scales back; 0.123456789
        // becomes 12345, then 0.12345.
        return (float) ((int) (f * 100000.0) / 100000.0);
    }
}
