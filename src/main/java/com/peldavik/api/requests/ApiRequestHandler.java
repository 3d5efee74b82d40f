package com.peldavik.api.requests;

import com.google.protobuf.ByteString;
import com.peldavik.f.volumeprogress.TaskProgressRecorder;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.StatusComponentWrapper;
import com.peldavik.maintenance.TaskExecution;
import com.peldavik.maintenance.TaskExecutionImpl;
import com.peldavik.maintenance.TaskFactory;
import com.peldavik.maintenance.rollout.ReleaseRolloutTask;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * The maintenance tasks of a service that holds no devices (the API service, the web console, the
 * S3 proxy): its maintenance RPC interface answers status queries and runs the release rollout the
 * health manager's ReleaseRolloutPolicy assigns to it, as the other task factories do; every other
 * task type is refused.
 */
public class ApiRequestHandler implements TaskFactory {

    /**
     * Must list exactly the types createTask accepts. The set is shared by every caller, hence
     * unmodifiable.
     */
    private static final Set<MAINTENANCEDATAMODEL.TaskType> SUPPORTED_TASK_TYPES =
            Collections.unmodifiableSet(EnumSet.of(MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUT));

    private final MaintenanceTaskExecutor executor;

    public ApiRequestHandler(MaintenanceTaskExecutor executor) {
        this.executor = executor;
    }

    @Override
    public Set<MAINTENANCEDATAMODEL.TaskType> getSupportedTaskTypes() {
        return SUPPORTED_TASK_TYPES;
    }

    /**
     * SneakyThrows lets the ErrorResponseException out without a throws clause.
     */
    @Override
    @SneakyThrows
    public TaskExecution createTask(StatusComponentWrapper statusWrapper,
            MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor, ByteString continuationCursor,
            MAINTENANCEDATAMODEL.TaskProgress continuationProgress) {
        // Any other type is refused with INVALID_ARGUMENTS instead of creating a task.
        if (taskDescriptor.getTaskType() != MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUT) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "This service runs no maintenance tasks of type %s", taskDescriptor.getTaskType());
        }
        // A continued task starts its progress recorder from continuationProgress rather than from
        // scratch.
        MaintenanceTask rollout =
                new MaintenanceTask(taskDescriptor, new TaskProgressRecorder(continuationProgress));
        // The task runs on the executor given at construction.
        return new TaskExecutionImpl(statusWrapper, rollout, new ReleaseRolloutTask(rollout), executor);
    }
}
